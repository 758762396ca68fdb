/*
 * Binds XunpanModel inquiries into xunpan_list_item rows for both a RecyclerView and a ListView
 * from a single list. The constructor registers an AdapterDataObserver whose onChanged forwards to
 * dataSetObservable, so a full notifyDataSetChanged also refreshes ListView observers; item-range
 * notifications are not forwarded. getView reuses onCreateViewHolder and onBindViewHolder and
 * keeps the holder in the row's tag, so both hosts draw the same rows. The read flag sets the
 * icon, text colour, weight and background of a row, and a buyer reply then replaces the icon.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.XunpanModel;

import java.util.List;

/**
 * 询盘列表的adapter
 * <p>
 * Serves a RecyclerView (FragmentXunpan) and, through ListAdapter, a ListView (the inquiry list
 * screens and fragments) with the same xunpan_list_item rows. The list is held by reference:
 * callers change it and then call notifyDataSetChanged() or notifyAdapter(), which refreshes
 * both kinds of host.
 */
public class XunpanAdapter extends RecyclerView.Adapter<XunpanAdapter.VerticalViewHolder> implements ListAdapter {

    private Context context;
    private List<XunpanModel> listData;
    /**
     * Used for error-level logging on each bind.
     */
    private Logger logger = Logger.getLogger(XunpanAdapter.class);
    /** ListView observers; fed from RecyclerView's notifyDataSetChanged through the observer below. */
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    public XunpanAdapter(Context context, List<XunpanModel> listData) {
        this.context = context;
        this.listData = listData;
        // Registered in the constructor so that every full refresh, from the first one on, reaches
        // the ListView side.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                dataSetObservable.notifyChanged();
            }
        });
    }

    /**
     * Does nothing while the list is null; otherwise one notifyDataSetChanged refreshes both hosts
     * through the forwarding observer.
     */
    public void notifyAdapter() {
        if (listData != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Appends to the shared list without notifying either host, so the caller follows it with
     * notifyAdapter.
     */
    public void addDatas(List<XunpanModel> newDatas) {
        if (listData != null) {
            listData.addAll(newDatas);
        }
    }

    @Override
    public int getItemCount() {
        // Requires listData to be non-null, unlike notifyAdapter and addDatas.
        return listData.size();
    }

    @Override
    public void onBindViewHolder(VerticalViewHolder holder, int position) {
        XunpanModel model = listData.get(position);
        logger.e("wwwwwww" + listData.size());
        // Only the string "0" counts as unread; any other value takes the read branch. Each branch
        // sets the icon, both colours, both typefaces and the background, so a reused row never
        // carries the previous row's style.
        if (model.getIsread().equals("0")) {//未读
            holder.isread.setBackgroundResource(R.mipmap.mail_icon_unread);
            holder.topic.setTextColor(context.getResources().getColor(R.color.black1));
            holder.time.setTextColor(context.getResources().getColor(R.color.black1));
            holder.topic.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {//已读
            holder.topic.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.isread.setBackgroundResource(R.mipmap.mail_icon_read);
            holder.topic.setTextColor(context.getResources().getColor(R.color.gray_7));
            holder.time.setTextColor(context.getResources().getColor(R.color.gray_7));
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.gray_f7));
        }

        // Applied after the read-state branch, so any non-zero buyer_reply shows the reply icon
        // while the colours still follow the read state.
        if (model.getBuyer_reply() != 0) {
            holder.isread.setBackgroundResource(R.mipmap.mail_icon_reply);
        }

        holder.topic.setText(model.getTopic());
        holder.time.setText(model.getAddtime());
    }

    @Override
    public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VerticalViewHolder(LayoutInflater.from(context).inflate(R.layout.xunpan_list_item, parent, false));
    }

    // ListAdapter side: the same holder and binding as the RecyclerView side, one row type.

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views carry their holder in the tag, so a recycled convertView is rebound without
        // another findViewById pass.
        VerticalViewHolder holder;
        if (convertView == null) {
            // View type 0 matches the single type reported by getViewTypeCount.
            holder = onCreateViewHolder(parent, 0);
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (VerticalViewHolder) convertView.getTag();
        }
        onBindViewHolder(holder, position);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // RecyclerView.Adapter's getItemViewType returns 0 for every position, which agrees with
        // this single ListView type, so any convertView can take any row.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is clickable, and no position acts as a separator.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    /**
     * Shared by both hosts; for ListView it lives in the row view's tag.
     */
    class VerticalViewHolder extends RecyclerView.ViewHolder {

        private TextView topic;
        private TextView time;
        private ImageView country;
        private ImageView isread;
        private RelativeLayout layout;

        private VerticalViewHolder(View itemView) {
            super(itemView);
            topic = (TextView) itemView.findViewById(R.id.topic_tv);
            time = (TextView) itemView.findViewById(R.id.time_tv);
            country = (ImageView) itemView.findViewById(R.id.country_iv);
            isread = (ImageView) itemView.findViewById(R.id.read_or_unread_iv);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
        }
    }


}
