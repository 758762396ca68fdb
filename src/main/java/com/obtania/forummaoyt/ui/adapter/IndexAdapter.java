/*
 * Supplies list rows for a list of Block items, filling each inflated expandable_child_item row
 * with the block's trimmed title, name, author, views and replies. getView inflates a row only
 * when the list has none to recycle. It keeps that row's text views in a ViewHolder stored as the
 * view tag, so recycled rows skip the lookups.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Block;

import java.util.List;

public class IndexAdapter extends BaseAdapter{

	/**
	 * Only the reference is kept, so changes the owner makes to this list show up once the list
	 * view is told to refresh.
	 */
	private List<Block> child;
	private Context context;
	
	public IndexAdapter(List<Block> child, Context context) {
		this.child = child;
		this.context = context;
	}

	@Override
	public int getCount() {
		return child.size();
	}

	@Override
	public Object getItem(int position) {
		return child.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable if the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.expandable_child_item, null);
			viewHolder.v_r_text = (TextView) convertView.findViewById(R.id.v_r_text);
			viewHolder.blockname_tv = (TextView) convertView.findViewById(R.id.block_name_tv);
			viewHolder.author_tv = (TextView) convertView.findViewById(R.id.author_tv);
			viewHolder.views_tv = (TextView) convertView.findViewById(R.id.views_tv);
			viewHolder.replies_tv = (TextView) convertView.findViewById(R.id.replies_tv);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Block c = child.get(position);
		
		viewHolder.v_r_text.setText(c.getTitle().trim());
		viewHolder.blockname_tv.setText(c.getName());
		viewHolder.author_tv.setText(c.getAuthor());
		viewHolder.views_tv.setText(c.getViews());
		viewHolder.replies_tv.setText(c.getReplies());

		return convertView;
	}
	
	class ViewHolder {
		private TextView v_r_text;
		private TextView blockname_tv;
		private TextView author_tv;
		private TextView views_tv;
		private TextView replies_tv;
	}
}
