/*
 * Binds forum threads into a RecyclerView, one item_recyclerview row per ForumDisplay, and reports
 * row taps and long presses to an optional listener. The holder looks up its six text views once,
 * and onBindViewHolder fills them from the list, which the adapter holds by reference. The
 * listener is read at bind time, so it should be set before rows bind; rows bound earlier keep
 * their old click state until they are bound again.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;

import java.util.ArrayList;

/**
 * Vertical list of threads (ForumDisplay): subject, author, last post time (HTML from the
 * server), views and replies. flag 1 is the list of the user's replies, where each row also shows
 * the reply text (message); flag 0 is a forum's thread list.
 */
public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.VerticalViewHolder> {
    /**
     * Shared with the caller and may be null, which getItemCount counts as an empty list.
     */
    private ArrayList<ForumDisplay> mDatas;
    private Context context;
    /**
     * Only 1 shows the message line; any other value hides it on every row.
     */
    private int flag;
    private OnItemClickLitener mOnItemClickLitener;

    public VerticalAdapter(Context context, ArrayList<ForumDisplay> forumDisplayList, int flag) {
        this.context = context;
        this.mDatas = forumDisplayList;
        this.flag = flag;
    }

    /**
     * Replaces the list without notifying the view, so the caller must refresh the adapter.
     */
    public void setmDatas(ArrayList<ForumDisplay> mDatas) {
        this.mDatas = mDatas;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach false gives the row RecyclerView layout params, while
        // RecyclerView still adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_recyclerview, parent, false);
        return new VerticalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VerticalViewHolder holder, int position) {
        ForumDisplay forumDisplay = mDatas.get(position);
        holder.vrtext.setText(forumDisplay.getSubject());
        holder.authortv.setText(forumDisplay.getAuthor());
        holder.viewstv.setText(forumDisplay.getViews());
        holder.repliestv.setText(forumDisplay.getReplies());
        String lastpost = forumDisplay.getLastpost();
        // A null or empty last-post value shows an empty text instead of being passed to
        // Html.fromHtml.
        holder.timetv.setText(TextUtils.isEmpty(lastpost) ? "" : Html.fromHtml(lastpost));
        // Both branches set the visibility because holders are reused, so a row that showed a
        // message must be hidden again when its new item has none.
        if (flag == 1 && !TextUtils.isEmpty(forumDisplay.getMessage())) {
            holder.messagetv.setText(Html.fromHtml(forumDisplay.getMessage()));
            holder.messagetv.setVisibility(View.VISIBLE);
        } else {
            holder.messagetv.setVisibility(View.GONE);
        }

        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than captured at bind, because later
                    // inserts or removals shift rows without rebinding them; NO_POSITION means the
                    // row is being removed or its position is not known yet.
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
                    // Returning false leaves the long press unconsumed, so lifting the finger can
                    // also fire the click and deliver onItemClick after onItemLongClick.
                    return false;
                }
            });
        } else {
            // Clearing both listeners stops a recycled row from keeping a handler that was
            // installed when a listener was set.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Both callbacks get the row view and its adapter position at the moment of the tap.
     */
    public interface OnItemClickLitener {
        // 单击
        void onItemClick(View view, int position);

        //长按
        void onItemLongClick(View view, int position);
    }

    class VerticalViewHolder extends RecyclerView.ViewHolder {
        private TextView vrtext;
        private TextView authortv;
        private TextView timetv;
        private TextView viewstv;
        private TextView repliestv;
        private TextView messagetv;

        public VerticalViewHolder(View view) {
            super(view);
            vrtext = view.findViewById(R.id.v_r_text);
            authortv = view.findViewById(R.id.author_tv);
            timetv = view.findViewById(R.id.time_tv);
            viewstv = view.findViewById(R.id.views_tv);
            repliestv = view.findViewById(R.id.replies_tv);
            messagetv = view.findViewById(R.id.message_tv);
        }
    }
}
