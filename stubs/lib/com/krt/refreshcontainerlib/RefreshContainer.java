/* Stand-in for com.krt.refreshcontainerlib (RefreshContainer; not served by any registry), written from the app's calls. */
package com.krt.refreshcontainerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.krt.refreshcontainerlib.extra.OrdinaryRefreshStyle;
import com.krt.refreshcontainerlib.extra.view.OrdinaryLoadMoreView;

/**
 * A FrameLayout around one scrollable child (its first child). Pulling down at the top or up at
 * the end, far enough, shows the refresh header or the load-more footer over the child and calls
 * the callback; setWorkCompleted() hides it again. Settings take effect in execute().
 */
public class RefreshContainer extends FrameLayout {
    private final int mTouchSlop;
    private final float mThreshold;
    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = true;
    private int mDuration = 300;
    private OrdinaryRefreshStyle mRefreshStyle;
    private View mLoadMoreView;
    private IRefreshLoadMoreCallback mCallback;
    private View mContent;
    private View mHeader;
    private View mFooter;
    private View mActive;
    private boolean mWorking;
    private float mDownY;

    public RefreshContainer(Context context) {
        this(context, null);
    }

    public RefreshContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = 48 * context.getResources().getDisplayMetrics().density;
    }

    public RefreshContainer setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
        return this;
    }

    public RefreshContainer setEnableLoadMore(boolean enable) {
        mEnableLoadMore = enable;
        return this;
    }

    /** Duration of the show and hide fades, in milliseconds. */
    public RefreshContainer setDuration(int millis) {
        mDuration = millis;
        return this;
    }

    public RefreshContainer setRefreshStyle(OrdinaryRefreshStyle style) {
        mRefreshStyle = style;
        return this;
    }

    public RefreshContainer setLoadMoreView(OrdinaryLoadMoreView view) {
        mLoadMoreView = view;
        return this;
    }

    public RefreshContainer setRefreshLoadMoreCallback(IRefreshLoadMoreCallback callback) {
        mCallback = callback;
        return this;
    }

    /** Applies the settings: adds the header and footer views above the content. */
    public void execute() {
        if (mHeader != null) removeView(mHeader);
        if (mFooter != null) removeView(mFooter);
        mContent = getChildCount() > 0 ? getChildAt(0) : null;
        mHeader = null;
        mFooter = null;
        if (mEnableRefresh) {
            OrdinaryRefreshStyle style = mRefreshStyle != null ? mRefreshStyle : new OrdinaryRefreshStyle();
            mHeader = style.createRefreshView(getContext());
            mHeader.setVisibility(GONE);
            addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        if (mEnableLoadMore) {
            mFooter = mLoadMoreView != null ? mLoadMoreView : new OrdinaryLoadMoreView(getContext());
            mFooter.setVisibility(GONE);
            addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    /** Ends the current refresh or load-more and hides its view. */
    public void setWorkCompleted() {
        mWorking = false;
        final View active = mActive;
        mActive = null;
        if (active != null) {
            active.animate().alpha(0f).setDuration(mDuration).withEndAction(() -> active.setVisibility(GONE)).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mWorking || mContent == null) return false;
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
        if (mWorking || mContent == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mActive = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mActive == null) checkPullStart(ev);
                if (mActive != null) {
                    mActive.animate().cancel();
                    mActive.setVisibility(VISIBLE);
                    mActive.setAlpha(Math.min(1f, pulled(ev) / mThreshold));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mActive != null) {
                    if (pulled(ev) >= mThreshold) startWork();
                    else setWorkCompleted();
                }
                return true;
        }
        return true;
    }

    private float pulled(MotionEvent ev) {
        return Math.abs(ev.getY() - mDownY) / 2f;
    }

    private void checkPullStart(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        if (dy > mTouchSlop && mHeader != null && !mContent.canScrollVertically(-1)) {
            mActive = mHeader;
        } else if (dy < -mTouchSlop && mFooter != null && !mContent.canScrollVertically(1)) {
            mActive = mFooter;
        }
    }

    private void startWork() {
        mWorking = true;
        mActive.animate().alpha(1f).setDuration(mDuration).start();
        if (mCallback == null) return;
        if (mActive == mHeader) mCallback.onRefresh();
        else mCallback.onLoadMore();
    }
}
