/*
 * Shows a list of favourite posts, one row per ListBean, with the subject, author, reply count,
 * view count and an HTML-rendered date line. getView inflates a row only when the list offers no
 * recycled view, and stores a ViewHolder as the row's tag so later calls reuse its looked-up text
 * views.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.FavoratesModle;

import java.util.List;

public class ColloctsAdpters extends BaseAdapter {

    Context context;
    List<FavoratesModle.DataBean.ListBean> list;


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<FavoratesModle.DataBean.ListBean> getList() {
        return list;
    }

    /**
     * The backing list is swapped without notifying observers; rows change only when the adapter
     * is redrawn, e.g. after notifyDataSetChanged.
     */
    public void setList(List<FavoratesModle.DataBean.ListBean> list) {
        this.list = list;
    }

    public ColloctsAdpters(Context context, List<FavoratesModle.DataBean.ListBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // The list must be non-null; it is read unchecked here and in getView.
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

        if (convertView == null) {
            // New rows are built only when no recycled view exists; the holder travels with the
            // view as its tag, so recycled rows skip the findViewById calls.
            convertView = View.inflate(context, R.layout.item_recyclerview, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final FavoratesModle.DataBean.ListBean listBean = list.get(position);
        holder.vrtext.setText(listBean.getSubject());
        holder.authortv.setText(listBean.getAuthor());
        holder.repliestv.setText(listBean.getReplies());
        holder.viewstv.setText(listBean.getViews());
        String s = listBean.getDateline();
        // The date string is parsed as HTML, so any markup in it is rendered rather than shown as
        // text.
        holder.timetv.setText(Html.fromHtml(s));
        return convertView;
    }

    public class ViewHolder {
        public final View root;
        public final TextView vrtext;
        public final TextView authortv;
        public final TextView repliestv;
        public final TextView viewstv;
        public final TextView timetv;
        public final LinearLayout itemv;

        public ViewHolder(View root) {
            this.vrtext = (TextView) root.findViewById(R.id.v_r_text);
            this.authortv = (TextView) root.findViewById(R.id.author_tv);
            this.timetv = (TextView) root.findViewById(R.id.time_tv);
            this.viewstv = (TextView) root.findViewById(R.id.views_tv);
            this.repliestv = (TextView) root.findViewById(R.id.replies_tv);
            this.itemv = (LinearLayout) root.findViewById(R.id.item_v);
            this.root = root;
        }
    }

}
