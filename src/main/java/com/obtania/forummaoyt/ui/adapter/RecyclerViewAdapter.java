/*
 * Binds a list of ForumConfig to rows that show the forum name and its icon in a Fresco view, and
 * passes taps and long presses to an optional listener along with the row's current adapter
 * position. Each holder gets its own drawee hierarchy when it is created; binding only sets the
 * text, the image address and the listeners.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumConfig;

import java.util.ArrayList;

/**
 * Horizontal strip of the home page's forums (ForumConfig): the forum's icon, loaded from the
 * address the server gives (or a res:// address), and its name. HorizontalAdapter is the older
 * strip, which picks bundled pictures by forum name instead.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ForumViewHolder> {
    /**
     * Kept as given, not copied; getItemCount treats null as empty.
     */
    private ArrayList<ForumConfig> mDatas;
    private Context context;
    private OnItemClickLitener mOnItemClickLitener;

    public RecyclerViewAdapter(Context context, ArrayList<ForumConfig> forumConfigList) {
        this.context = context;
        this.mDatas = forumConfigList;
    }

    /**
     * The row listeners read this field when tapped, so a new listener takes effect at once for
     * rows bound while one was set; rows bound while it was null get listeners only when they are
     * bound again.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public ForumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_h_recyclerview, parent, false);
        // Built once per holder, so a rebind only changes the address; the same drawable serves as
        // placeholder and failure image, with a 350 ms fade and fit-center scaling.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(350)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setPlaceholderImage(ContextCompat.getDrawable(context, R.drawable.imageloadicon))
                .setFailureImage(ContextCompat.getDrawable(context, R.drawable.imageloadicon))
                .build();
        ForumViewHolder holder = new ForumViewHolder(view);
        holder.icon.setHierarchy(hierarchy);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ForumViewHolder holder, int position) {
        ForumConfig forumConfig = mDatas.get(position);
        holder.title.setText(forumConfig.getName());
        String icon = forumConfig.getIcon();
        // An empty icon gives a null URI, so a recycled holder does not keep the previous forum's
        // picture.
        holder.icon.setImageURI(TextUtils.isEmpty(icon) ? null : Uri.parse(icon));

        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time rather than captured at bind, since items can move after
                    // binding; NO_POSITION means the holder is being removed or its data changed,
                    // so the tap is dropped.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        mOnItemClickLitener.onItemClick(holder.itemView, pos);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    }
                    // Returning false leaves the long press unconsumed, so releasing the finger
                    // can also fire the click listener and onItemClick.
                    return false;
                }
            });
        } else {
            // Cleared so a recycled row does not keep listeners from an earlier bind.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public interface OnItemClickLitener {
        // 单击
        void onItemClick(View view, int position);

        //长按
        void onItemLongClick(View view, int position);
    }

    class ForumViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView icon;
        private TextView title;

        public ForumViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.forum_h_image);
            title = view.findViewById(R.id.h_r_title);
        }
    }
}
