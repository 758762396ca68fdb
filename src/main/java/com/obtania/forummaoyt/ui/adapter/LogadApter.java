/*
 * Shows a log of actions, one row per LogItem. Each row holds the item's time and its action name
 * joined to its extra text, coloured by whether the item is flagged as a reminder. Rows are
 * recycled through a MyHodler kept in the view tag.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LogItem;

import java.util.ArrayList;

public class LogadApter extends BaseAdapter {
    Context context;
    ArrayList<LogItem> list;

    public LogadApter(Context context, ArrayList<LogItem> list) {
        this.context = context;
        this.list = list;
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
        MyHodler myHodler;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.logitemview, null);
            myHodler = new MyHodler();
            myHodler.str = (TextView) convertView.findViewById(R.id.str);
            myHodler.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(myHodler);
        } else {
            myHodler = (MyHodler) convertView.getTag();
        }
        myHodler.time.setText(list.get(position).getActiontime());
        // Name and extra are joined with no separator, and a null part prints as "null".
        myHodler.str.setText(list.get(position).getActionname() + list.get(position).getActionextr());
        // The colour is set in both branches because a recycled row would otherwise keep the
        // colour of the item it showed before.
        if (list.get(position).isremind()) {
            myHodler.str.setTextColor(Color.parseColor("#FE9873"));
        } else {
            myHodler.str.setTextColor(Color.parseColor("#666666"));
        }

        return convertView;
    }

    class MyHodler {
        TextView time;
        TextView str;
    }
}
