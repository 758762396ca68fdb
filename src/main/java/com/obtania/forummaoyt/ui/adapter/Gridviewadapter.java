/*
 * Renders a grid of recharge options from ForpayLevel.Point entries, one Button per entry, and
 * keeps the index of the pressed option in presspoint. Callers set presspoint and refresh the
 * grid, and getView then rebuilds each cell's label and colours from the data, which lets recycled
 * cells show the right state.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.ForpayLevel;
import com.obtania.forummaoyt.util.Util;

import java.util.List;

public class Gridviewadapter extends BaseAdapter {

	Context context;
	List<ForpayLevel.Point> list;
	/**
	 * -1 means no option is pressed, since no grid position matches it.
	 */
	int presspoint=-1;
	public Gridviewadapter(Context context , List<ForpayLevel.Point> list){
		this.context = context;
		this.list=list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled view is offered and keeps the Button in a ViewHolder
		// stored as the view's tag.
		if (convertView == null) {
			convertView = View.inflate(context , R.layout.grideitems , null);
			convertView.setTag(new ViewHolder(convertView));
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// A giftpoint of "0" gives a label without the bonus part. Any other value takes the bonus
		// branch, and point and giftpoint must then be decimal integer strings, because
		// Integer.valueOf throws NumberFormatException otherwise.
		if ("0".equals(list.get(position).getGiftpoint())){
			viewHolder.button.setText("充值"+ Util.FormatNumber(Integer.valueOf(list.get(position).getPoint()))+"积分");
		}else{
			viewHolder.button.setText("充值"+Util.FormatNumber(Integer.valueOf(list.get(position).getPoint()))+"(送"+Util.FormatNumber(Integer.valueOf(list.get(position).getGiftpoint()))+")积分");
		}

		// The pressed cell is drawn selected with white text whatever its enable value. Other
		// cells use the #333333 text colour when enable is "1" and gray otherwise.
		if (presspoint==position){
			viewHolder.button.setSelected(true);
			viewHolder.button.setTextColor(Color.WHITE);
		}else{
			viewHolder.button.setSelected(false);
			if ("1".equals(list.get(position).getEnable())){
				viewHolder.button.setTextColor(Color.parseColor("#333333"));
			}else{
				viewHolder.button.setTextColor(Color.GRAY);
			}

		}


		return convertView;
	}
	public class ViewHolder {
		public final Button button;
		public final View root;
		public ViewHolder(View root) {
			button = (Button) root.findViewById(R.id.button);
			this.root = root;
		}
	}

	public List<ForpayLevel.Point> getList() {
		return list;
	}

	public void setPresspoint(int presspoint) {
		this.presspoint = presspoint;
	}

	public int getPresspoint() {
		return presspoint;
	}
}
