/*
 * Leaves a gap under each item except the adapter's last and fills that gap with a rectangle in
 * the given color. getItemOffsets and onDraw each work out the last position separately from the
 * State's item count, so both must skip the same item or a line would be painted over unreserved
 * space.
 */
package com.obtania.forummaoyt.meet.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A solid line under every item of a vertical list except the last. The first argument is the
 * line's height in pixels: callers pass 1 (RecyclerView.VERTICAL also equals 1) for a hairline
 * or dp2px(5) for a gap.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    private final int mDividerHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecyclerViewDivider(int dividerHeight, int color) {
        // A negative height is clamped to 0, so no gap is reserved and every drawn rectangle is
        // empty.
        mDividerHeight = Math.max(dividerHeight, 0);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The last item is found by adapter position, so it changes when items are added or
        // removed.
        boolean isLast = position == state.getItemCount() - 1;
        outRect.set(0, 0, 0, isLast ? 0 : mDividerHeight);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int lastPosition = state.getItemCount() - 1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == lastPosition) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the line under an item while it animates, e.g. bottom 200,
            // margin 4 and translation 12.4 give a top of 216.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + mDividerHeight, mPaint);
        }
    }
}
