/*
 * Supplies one row per BlockGroup, inflating item_left_lv and showing only the group's name, with
 * views cached in a ViewHolder kept as the view tag.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.BlockGroup;

import java.util.List;

public class LeftAdapter extends BaseAdapter{

	private List<BlockGroup> blockGroups;
	private Context context;
	
	public LeftAdapter(List<BlockGroup> blockGroups, Context context) {
		this.blockGroups = blockGroups;
		this.context = context;
	}

	@Override
	public int getCount() {
		return blockGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return blockGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id, so ids follow row order rather than the group itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			// Inflated without a parent, so the parent's layout params are not applied to the
			// row's root.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_left_lv, null);
			viewHolder.grouplayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
			viewHolder.groupnametv = (TextView) convertView.findViewById(R.id.group_name);
			
			convertView.setTag(viewHolder);
		} else {
			// A recycled view always came from the branch above, so its tag is the ViewHolder set
			// there.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		BlockGroup g = blockGroups.get(position);
		viewHolder.groupnametv.setText(g.getName());

		return convertView;
	}
	
	class ViewHolder {
		LinearLayout grouplayout;
		TextView groupnametv;
	}
}
