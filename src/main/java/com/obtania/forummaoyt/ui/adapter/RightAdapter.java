package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Forum;

import java.util.List;

/**
 * Right pane beside LeftAdapter: the forums of the block group picked on the left, one name per
 * row. flag 0 is the browsing screen, where a row opens the forum and so shows an arrow; flag 1
 * is the picker of the forum to post in, where a row is a choice and shows none.
 */
public class RightAdapter extends BaseAdapter {

    private Context context;
    private List<Forum> forums;
    private int flag;

    public RightAdapter(Context context, List<Forum> forums, int flag) {
        this.context = context;
        this.forums = forums;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return forums == null ? 0 : forums.size();
    }

    @Override
    public Object getItem(int position) {
        return forums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_right_lv, parent, false);
            viewHolder.forumnametv = (TextView) convertView.findViewById(R.id.forum_name);
            viewHolder.arrowiv = (ImageView) convertView.findViewById(R.id.forum_arrow);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Forum forum = forums.get(position);
        viewHolder.forumnametv.setText(forum.getName());
        viewHolder.arrowiv.setVisibility(flag == 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class ViewHolder {
        TextView forumnametv;
        ImageView arrowiv;
    }
}
