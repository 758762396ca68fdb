package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the row of the expanded group being scrolled through pinned at
 * its top. The next group's row pushes the pinned row up and out as it arrives. A tap on the
 * pinned row collapses that group.
 * <p>
 * setHeaderView gives the view drawn as the pinned row. Its content comes from the adapter: the
 * adapter's getGroupView is asked for the group's row with the pinned view as convertView, and
 * whatever view it returns is pinned from then on.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    /** Group whose row the pinned view shows now, or -1 before the first bind. */
    private int headerGroup = -1;
    private boolean headerTouched;
    private OnScrollListener userScrollListener;

    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        headerGroup = -1;
        headerVisible = false;
        if (view != null) {
            ensureLayoutParams(view);
            // A fading edge would draw over the pinned row.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /** A listener set by a caller still gets every scroll event; the pinned row needs them too. */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        headerGroup = -1;
        super.setAdapter(adapter);
    }

    private void ensureLayoutParams(View view) {
        // A view inflated with a null parent has no LayoutParams, which measuring needs.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void measureHeader(int widthMeasureSpec) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                getPaddingLeft() + getPaddingRight(), lp.width);
        int childHeightSpec = lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(childWidthSpec, childHeightSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureHeader(widthMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout follows data changes and expanding or collapsing, so the pinned row is bound
        // again here; plain scrolling only moves it.
        headerGroup = -1;
        configureHeaderView(getFirstVisiblePosition());
    }

    /**
     * Decides whether the pinned row shows, binds it to the first visible group and places it,
     * shifted up when the next group's row is reaching the top.
     */
    private void configureHeaderView(int firstVisiblePosition) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (headerView == null || adapter == null || adapter.getGroupCount() == 0) {
            headerVisible = false;
            return;
        }
        long packed = getExpandableListPosition(firstVisiblePosition);
        int group = getPackedPositionGroup(packed);
        // Header views added with addHeaderView, collapsed groups and groups without children get
        // no pinned row.
        if (group < 0 || !isGroupExpanded(group) || adapter.getChildrenCount(group) == 0) {
            headerVisible = false;
            return;
        }
        if (group != headerGroup) {
            View bound = adapter.getGroupView(group, true, headerView, this);
            if (bound != null && bound != headerView) {
                headerView = bound;
                ensureLayoutParams(headerView);
            }
            headerGroup = group;
            measureHeader(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY));
        }
        int y = 0;
        int nextGroupFlat = group + 1 < adapter.getGroupCount()
                ? getFlatListPosition(getPackedPositionForGroup(group + 1)) : -1;
        if (nextGroupFlat == firstVisiblePosition + 1) {
            View nextRow = getChildAt(1);
            if (nextRow != null && nextRow.getTop() < headerHeight) {
                y = nextRow.getTop() - headerHeight;
            }
        }
        headerView.layout(getPaddingLeft(), y, getPaddingLeft() + headerWidth, y + headerHeight);
        headerVisible = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private boolean isInHeader(MotionEvent ev) {
        return ev.getX() >= headerView.getLeft() && ev.getX() <= headerView.getRight()
                && ev.getY() >= headerView.getTop() && ev.getY() <= headerView.getBottom();
    }

    /**
     * Touches on the pinned row belong to it, not to the list row drawn underneath. A tap (down
     * and up both inside) collapses the pinned group and brings its row to the top.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (headerVisible && headerView != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (isInHeader(ev)) {
                        headerTouched = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (headerTouched) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (headerTouched) {
                        headerTouched = false;
                        if (isInHeader(ev) && headerGroup >= 0) {
                            int group = headerGroup;
                            collapseGroup(group);
                            setSelectedGroup(group);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (headerTouched) {
                        headerTouched = false;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            headerTouched = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem);
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
