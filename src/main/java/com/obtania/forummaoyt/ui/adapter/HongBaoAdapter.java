/*
 * Renders a vertical list of HongBao entries, each showing a note, a formatted expiry date, a
 * status label and an expandable hint section. onBindViewHolder turns the expiry seconds into a
 * date and a whole-day count, then picks the label and colours from the status code. It also
 * applies the shared currentItem field, so at most one row's hint section is open at a time.
 * Tapping a row's rule area toggles currentItem and rebinds every row, while optional click and
 * long-click callbacks report the row's layout position. After replacing the list with setmDatas,
 * callers refresh the view with notifyAdapter.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.HongBao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HongBaoAdapter extends RecyclerView.Adapter<HongBaoAdapter.VerticalViewHolder> {
    /**
     * Backing list, read directly by getItemCount and onBindViewHolder, so it must be non-null
     * whenever the RecyclerView lays out rows.
     */
    private List<HongBao> mDatas;
    private Context context;
    /**
     * Position of the single row whose hint section is expanded, or -1 when all rows are
     * collapsed; every bound row's click handler reads and writes it.
     */
    private int currentItem = -1;

    private OnItemClickLitener mOnItemClickLitener;

    public HongBaoAdapter(Context context, List<HongBao> duoCaiList) {
        this.context = context;
        mDatas = duoCaiList;
    }

    /**
     * Only swaps the reference; nothing is redrawn until notifyAdapter or another notify call
     * follows.
     */
    public void setmDatas(List<HongBao> duoCaiList) {
        mDatas = duoCaiList;
    }

    /**
     * Skips the refresh when the list is null, because getItemCount would otherwise dereference
     * it.
     */
    public void notifyAdapter() {
        if (mDatas != null) {
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.item_hongbao_lv, parent, false);
        return new VerticalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VerticalViewHolder holder, final int position) {
        // Each bound holder is marked not recyclable, so a bind styles a freshly inflated layout
        // rather than one already styled by another row.
        holder.setIsRecyclable(false);

        //竖向列表
        HongBao hongBao = mDatas.get(position);
        // The tag carries the bound position to the click handler below, which reads it back from
        // the view.
        holder.rulelayout.setTag(position);
        String statue = hongBao.getStatus();
        String dateStr = hongBao.getExpiry();
        // Expiry is a count of seconds; a non-numeric or null string makes parseLong throw and the
        // bind fails.
        long timestamp = Long.parseLong(dateStr);
        // Multiplied by 1000 because Date takes milliseconds.
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String formatDate = sdf.format(date);
        Date date1 = new Date();
        long day = date.getTime() - date1.getTime();
        // Whole days remaining, truncated toward zero by integer division: an expiry 8.5 days
        // ahead gives 8, one 7.9 days ahead gives 7, and a past expiry gives zero or a negative
        // number.
        int i = (int) (day / (60 * 60 * 24 * 1000));
        // Switching on a null status throws; any code other than "1" to "4" leaves the inflated
        // layout's visibility and colours as they are.
        switch (statue) {
            case "1":
                // With more than seven full days left, the date block is hidden and a green
                // "unused" label shows instead; with seven or fewer, the date block is shown and
                // the label hidden.
                if (i > 7) {
                    holder.outdatelayout.setVisibility(View.GONE);
                    holder.outusetv.setVisibility(View.VISIBLE);
                    holder.outusetv.setText("未使用");
                    holder.outusetv.setTextColor(context.getResources().getColor(R.color.titlegreen));
                } else {
                    holder.outdatelayout.setVisibility(View.VISIBLE);
                    holder.outusetv.setVisibility(View.GONE);
                }
                holder.hintlayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                break;
            // Codes "2", "3" and "4" share the same grey background and hint colour and differ
            // only in the label text.
            case "2":
                holder.outdatelayout.setVisibility(View.GONE);
                holder.outusetv.setVisibility(View.VISIBLE);
                holder.outusetv.setText("已使用");
                holder.itemlayout.setBackgroundResource(R.drawable.hongbao_bg_gray);
                holder.hintlayout.setBackgroundColor(context.getResources().getColor(R.color.item));
                break;
            case "3":
                holder.outdatelayout.setVisibility(View.GONE);
                holder.outusetv.setVisibility(View.VISIBLE);
                holder.outusetv.setText("已过期");
                holder.itemlayout.setBackgroundResource(R.drawable.hongbao_bg_gray);
                holder.hintlayout.setBackgroundColor(context.getResources().getColor(R.color.item));
                break;
            case "4":
                holder.outdatelayout.setVisibility(View.GONE);
                holder.outusetv.setVisibility(View.VISIBLE);
                holder.outusetv.setText("作废");
                holder.itemlayout.setBackgroundResource(R.drawable.hongbao_bg_gray);
                holder.hintlayout.setBackgroundColor(context.getResources().getColor(R.color.item));
                break;
        }
        holder.notetv.setText(hongBao.getNote());
        holder.datetv.setText("有效期至：" + formatDate);
        // The expanded row shows its hint section with the arrow turned 180 degrees; every other
        // row is collapsed with the arrow upright.
        if (currentItem == position) {
            holder.hintlayout.setVisibility(View.VISIBLE);
            holder.xiala.setRotation(180);
        } else {
            holder.hintlayout.setVisibility(View.GONE);
            holder.xiala.setRotation(0);
        }
        holder.rulelayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = (int) v.getTag();
                        // Tapping the open row closes it, and tapping any other row opens that
                        // row, which also closes the previous one.
                        if (i == currentItem) {
                            currentItem = -1;
                        } else {
                            currentItem = i;
                        }
                        // A full refresh is used because both the newly opened row and the
                        // previously open row must be rebound.
                        notifyDataSetChanged();
                    }
                });
        // 如果设置了回调，则设置点击事件
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at click time rather than taken from the
                    // position captured at bind.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Callbacks for taps on a whole row, receiving the row's item view and its position.
     */
    public interface OnItemClickLitener {
        // 单击
        void onItemClick(View view, int position);

        //长按
        void onItemLongClick(View view, int position);
    }

    /**
     * Holds the row's views, looked up once when the layout is inflated.
     */
    class VerticalViewHolder extends RecyclerView.ViewHolder {
        LinearLayout outdatelayout;
        TextView outusetv;
        TextView notetv;
        TextView datetv;
        LinearLayout rulelayout;
        LinearLayout itemlayout;
        LinearLayout hintlayout;
        ImageView xiala;

        private VerticalViewHolder(View itemView) {
            super(itemView);
            outdatelayout = itemView.findViewById(R.id.out_date_layout);
            outusetv = itemView.findViewById(R.id.out_use_tv);
            notetv = itemView.findViewById(R.id.note_tv);
            datetv = itemView.findViewById(R.id.date_tv);
            hintlayout = itemView.findViewById(R.id.hint_layout);
            rulelayout = itemView.findViewById(R.id.rule_layout);
            xiala = itemView.findViewById(R.id.xiala);
            itemlayout = itemView.findViewById(R.id.hongbao_item_top);
        }

    }
}
