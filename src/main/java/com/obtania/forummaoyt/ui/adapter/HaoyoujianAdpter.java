/*
 * Lists recommended friends from TuiHaoyouModel entries, and each row shows an avatar, a username
 * and either a tag layout or the sign view. Rows are recycled through a ViewHolder kept in the
 * view's tag, and each bind rewrites the image, the name and the visibility of the sign and tag
 * views.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.TuiHaoyouModel;
import com.obtania.forummaoyt.ui.widget.RoundTransformation;
import com.obtania.forummaoyt.ui.widget.TagLayout;

import java.util.List;

public class  HaoyoujianAdpter extends BaseAdapter {

    Context context;
    List<TuiHaoyouModel.DataBean.ListBean> list;
    public HaoyoujianAdpter(Context context, List<TuiHaoyouModel.DataBean.ListBean> list) {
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
    /**
     * Looks up the row's subviews once, when the row is inflated, so later binds of a recycled row
     * skip findViewById.
     */
    public class ViewHolder {
        public final ImageView image;
        public final TextView name;
        public final TextView text1;
        public final TextView sign;
        public final TagLayout tagLayout;
        public final View root;
        public ViewHolder(View root) {
            image = (ImageView) root.findViewById(R.id.image);
            name = (TextView) root.findViewById(R.id.name);
            text1 = (TextView) root.findViewById(R.id.text1);
            sign = (TextView) root.findViewById(R.id.sign);
            tagLayout = root.findViewById(R.id.taglayout);
            this.root = root;

        }
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Inflates only when the list offers no recycled view, and stores the holder as the view's
        // tag for later binds.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.qunzuserach_resultitems, null);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // The member icon string is parsed into a Uri and passed through RoundTransformation
        // before Glide places it in the image view.
        Glide
                .with(context)
                .load(Uri.parse(list.get(position).getMember_icon()))
                .transform(new RoundTransformation(context, 4))
                .into(viewHolder.image);
        viewHolder.name.setText(list.get(position).getUsername());
        // Non-null tags hide the sign view and fill the tag layout; null tags show the sign view
        // and hide the tag layout. Both branches set both visibilities, because a recycled row may
        // carry the other state.
        if (list.get(position).getTags()!=null){
            viewHolder.sign.setVisibility(View.GONE);
            viewHolder.tagLayout.setVisibility(View.VISIBLE);
            viewHolder.tagLayout.setData(list.get(position).getTags());
        }else{
            viewHolder.sign.setVisibility(View.VISIBLE);
            viewHolder.tagLayout.setVisibility(View.GONE);
        }

        return convertView;
    }
}
