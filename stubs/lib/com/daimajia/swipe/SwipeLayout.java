/* Stand-in for AndroidSwipeLayout (com.daimajia.swipe; not served by any registry), written from the app's calls. */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose last child (the surface) slides left to uncover the other children (the
 * bottom views), which are placed at the right edge. A tap that is no swipe closes an open layout,
 * or else is passed on as an item click of the enclosing AdapterView (or as this view's click).
 */
public class SwipeLayout extends FrameLayout {
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private boolean mSwipeEnabled = true;
    private boolean mOpen;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mStartOffset;
    private VelocityTracker mVelocity;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        // The AttributeSet only reaches FrameLayout: this stub reads no drag-edge or show-mode
        // attributes and always drags the surface left over bottom views fixed at the right edge,
        // whereas the library's SwipeLayout takes both from XML.
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    /** Slides the surface back; does nothing when already closed. */
    public void close() {
        if (getSurface() == null || (!mOpen && getSurface().getTranslationX() == 0f)) return;
        mOpen = false;
        for (SwipeListener l : mListeners) l.onStartClose(this);
        slideTo(0f);
    }

    private void open() {
        mOpen = true;
        for (SwipeListener l : mListeners) l.onStartOpen(this);
        slideTo(-bottomWidth());
    }

    private View getSurface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int bottomWidth() {
        int w = 0;
        for (int i = 0; i < getChildCount() - 1; i++) w = Math.max(w, getChildAt(i).getWidth());
        return w;
    }

    private void setOffset(float offset) {
        getSurface().setTranslationX(offset);
        for (SwipeListener l : mListeners) l.onUpdate(this, (int) offset, 0);
    }

    private void slideTo(final float target) {
        View surface = getSurface();
        if (surface == null) return;
        // A fixed 200 ms view animation stands in for the library's ViewDragHelper settle, so the
        // timing of the slide differs.
        surface.animate().translationX(target).setDuration(200)
                .setUpdateListener(a -> {
                    for (SwipeListener l : mListeners) l.onUpdate(this, (int) surface.getTranslationX(), 0);
                })
                .withEndAction(() -> {
                    for (SwipeListener l : mListeners) {
                        if (target == 0f) l.onClose(this);
                        else l.onOpen(this);
                    }
                }).start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int edge = getWidth() - getPaddingRight();
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            child.layout(edge - child.getMeasuredWidth(), child.getTop(), edge, child.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getChildCount() < 2) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkDragStart(ev);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getChildCount() < 2) return super.onTouchEvent(ev);
        if (mVelocity != null) mVelocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (mDragging) {
                    setOffset(Math.max(-bottomWidth(), Math.min(0f, mStartOffset + ev.getX() - mDownX)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    float xvel = 0f;
                    if (mVelocity != null) {
                        mVelocity.computeCurrentVelocity(1000);
                        xvel = mVelocity.getXVelocity();
                    }
                    // The vertical velocity passed on is always 0 here; the library reports the
                    // release velocity on both axes.
                    for (SwipeListener l : mListeners) l.onHandRelease(this, xvel, 0f);
                    // Open or closed is chosen by position alone, past half the bottom width; the
                    // library's release handling also weighs the fling velocity.
                    if (getSurface().getTranslationX() < -bottomWidth() / 2f) open();
                    else close();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(ev.getX() - mDownX) < mTouchSlop && Math.abs(ev.getY() - mDownY) < mTouchSlop) {
                    if (mOpen) close();
                    else performTap();
                }
                mDragging = false;
                if (mVelocity != null) {
                    mVelocity.recycle();
                    mVelocity = null;
                }
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mStartOffset = getSurface().getTranslationX();
        mDragging = false;
        if (mVelocity != null) mVelocity.recycle();
        mVelocity = VelocityTracker.obtain();
        mVelocity.addMovement(ev);
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            for (SwipeListener l : mListeners) {
                if (dx < 0) l.onStartOpen(this);
                else l.onStartClose(this);
            }
        }
    }

    private void performTap() {
        if (hasOnClickListeners()) {
            performClick();
            return;
        }
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
    }
}
