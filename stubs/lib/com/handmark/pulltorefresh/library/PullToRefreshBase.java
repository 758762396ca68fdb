/* Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library; not served by any registry), written from the app's calls. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical LinearLayout around a scrollable view. Pulling down at the top (or up at the bottom)
 * shows a label; releasing it far enough starts a refresh and calls the OnRefreshListener2. The
 * refresh lasts until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final Label mStartLabel;
    private final Label mEndLabel;
    private final int mTouchSlop;
    private final float mThreshold;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    private boolean mRefreshing;
    private boolean mShowIndicator = true;
    private float mDownY;
    private Label mActive;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, 0); // padding from the layout goes to the inner view, which gets the same attrs
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The pull must reach a fixed 64 dp here. The library instead compares the pull with the
        // measured height of its header or footer.
        mThreshold = 64 * context.getResources().getDisplayMetrics().density;
        mStartLabel = new Label(context, "\u2193 ");
        mEndLabel = new Label(context, "\u2191 ");
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setId(View.generateViewId()); // the layout's id stays on this wrapper
        mRefreshableView.setVisibility(VISIBLE); // visibility is switched on this wrapper
        if (!addStartLabelToView(mStartLabel)) addView(mStartLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mEndLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Creates the wrapped view; it gets the layout's attributes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Lets a subclass put the start label inside its view; false keeps it above the view. */
    boolean addStartLabelToView(View label) {
        return false;
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode == null ? Mode.PULL_FROM_START : mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Ends the refresh and hides the label. */
    public void onRefreshComplete() {
        mRefreshing = false;
        mActive = null;
        // The labels vanish at once here, whereas the library scrolls the header or footer
        // smoothly back out of sight.
        mStartLabel.hide();
        mEndLabel.hide();
    }

    /** Whether the pull labels start with an arrow. */
    public void setShowIndicator(boolean showIndicator) {
        mShowIndicator = showIndicator;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final List<Label> labels = new ArrayList<>();
        if (includeStart) labels.add(mStartLabel);
        if (includeEnd) labels.add(mEndLabel);
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                for (Label l : labels) l.mLastUpdated = label;
            }

            @Override
            public void setLoadingDrawable(Drawable drawable) {
                for (Label l : labels) l.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            @Override
            public void setPullLabel(CharSequence pullLabel) {
                for (Label l : labels) l.mPull = pullLabel;
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                for (Label l : labels) l.mRefreshingText = refreshingLabel;
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                for (Label l : labels) l.mRelease = releaseLabel;
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || mRefreshing) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mActive = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mActive == null) {
            checkPullStart(ev);
        }
        return mActive != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || mRefreshing) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mActive = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActive == null) checkPullStart(ev);
                if (mActive != null) {
                    float distance = Math.abs(ev.getY() - mDownY) / 2f; // pulled with some resistance
                    mActive.showPull(distance, distance >= mThreshold, mShowIndicator);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mActive != null) {
                    if (Math.abs(ev.getY() - mDownY) / 2f >= mThreshold) startRefresh();
                    else onRefreshComplete();
                }
                break;
        }
        return true;
    }

    private void checkPullStart(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        if (dy > mTouchSlop && mMode.allowsStart() && !mRefreshableView.canScrollVertically(-1)) {
            mActive = mStartLabel;
        } else if (dy < -mTouchSlop && mMode.allowsEnd() && !mRefreshableView.canScrollVertically(1)) {
            mActive = mEndLabel;
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        mActive.showRefreshing();
        if (mListener == null) return;
        if (mActive == mStartLabel) mListener.onPullDownToRefresh(this);
        else mListener.onPullUpToRefresh(this);
    }

    /** The label shown while pulling and refreshing. */
    private static class Label extends TextView {
        private final String mArrow;
        CharSequence mPull = "Pull to refresh...";
        CharSequence mRelease = "Release to refresh...";
        CharSequence mRefreshingText = "Loading...";
        CharSequence mLastUpdated;

        Label(Context context, String arrow) {
            super(context);
            mArrow = arrow;
            setGravity(Gravity.CENTER);
            setVisibility(GONE);
        }

        void showPull(float height, boolean pastThreshold, boolean arrow) {
            show((arrow ? mArrow : "") + (pastThreshold ? mRelease : mPull), (int) height);
        }

        void showRefreshing() {
            show(mRefreshingText, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private void show(CharSequence text, int height) {
            setText(mLastUpdated == null ? text : text + "\n" + mLastUpdated);
            getLayoutParams().height = height;
            setVisibility(VISIBLE);
            requestLayout();
        }

        void hide() {
            setVisibility(GONE);
        }
    }
}
