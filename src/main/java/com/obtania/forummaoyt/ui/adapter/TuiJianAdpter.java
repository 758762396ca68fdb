package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.forummaoyt.bean.TuiHaoyouModel;

import java.util.List;

/**
 * Recommended contacts of the add-contact screen: the rows of HaoyoujianAdpter (icon, name and
 * tags) with at most maxTags tags each, so a row keeps to one line of tags. maxTags 0 or less
 * shows them all.
 */
public class TuiJianAdpter extends HaoyoujianAdpter {

    private final int maxTags;

    public TuiJianAdpter(Context context, List<TuiHaoyouModel.DataBean.ListBean> list, int maxTags) {
        super(context, list);
        this.maxTags = maxTags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        List<String> tags = list.get(position).getTags();
        if (tags != null && maxTags > 0 && tags.size() > maxTags) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.tagLayout.setData(tags.subList(0, maxTags));
        }
        return view;
    }
}
