package com.obtania.forummaoyt.meet.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view floating above other apps (system overlay window), draggable with the finger. A tap
 * without a drag reaches the view's own click listener.
 */
public class FloatWindow {
    /**
     * Request code of the overlay permission screen opened by showFloatViewHandlePermission.
     */
    public static final int REQUEST_CODE_FLOAT_PERMISSION = 5360;

    /**
     * Drag styles: fixed in place, free drag, or free drag that snaps to the nearer left or right
     * edge (minus the settle margin) on release.
     */
    private static final int DRAG_STYLE_NONE = 0;
    private static final int DRAG_STYLE_FREE = 1;
    private static final int DRAG_STYLE_SETTLE_SIDE = 2;

    private final Activity mActivity;
    private final WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private DragLayout mContainer;
    private ValueAnimator mSettleAnimator;
    private int mSettleMargin = 0;
    private int mDragStyle = DRAG_STYLE_FREE;

    public FloatWindow(Activity activity) {
        mActivity = activity;
        mWindowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Distance in pixels kept from the screen edge when snapping.
     */
    public void setSettleMargin(int settleMargin) {
        mSettleMargin = settleMargin;
    }

    public void setDragStyle(int dragStyle) {
        mDragStyle = dragStyle;
    }

    /**
     * Shows the view with its top-left corner at (x, y) and the given size, all in pixels. Without
     * the overlay permission nothing is shown and the permission screen is opened instead; its
     * result comes back to the activity under REQUEST_CODE_FLOAT_PERMISSION.
     */
    public void showFloatViewHandlePermission(View view, int x, int y, int width, int height) {
        if (view == null) return;
        if (!hasFloatPermission(mActivity)) {
            requestFloatPermission(mActivity, REQUEST_CODE_FLOAT_PERMISSION);
            return;
        }
        closeFloatWindow();

        mParams = new WindowManager.LayoutParams();
        mParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mParams.format = PixelFormat.RGBA_8888;
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mParams.gravity = Gravity.TOP | Gravity.START;
        mParams.x = x;
        mParams.y = y;
        mParams.width = width;
        mParams.height = height;

        ViewGroup oldParent = (ViewGroup) view.getParent();
        if (oldParent != null) {
            oldParent.removeView(view);
        }
        mContainer = new DragLayout(mActivity.getApplicationContext(), view);
        mContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            mWindowManager.addView(mContainer, mParams);
        } catch (Exception e) {
            e.printStackTrace();
            mContainer.removeAllViews();
            mContainer = null;
        }
    }

    /**
     * Removes the window; the view is detached so it can be shown again elsewhere.
     */
    public void closeFloatWindow() {
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
            mSettleAnimator = null;
        }
        if (mContainer != null) {
            try {
                mWindowManager.removeViewImmediate(mContainer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mContainer.removeAllViews();
            mContainer = null;
        }
    }

    public static boolean hasFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context != null && Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen where the user allows this app to draw over other apps.
     */
    public static void requestFloatPermission(Activity activity, int requestCode) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveTo(int x, int y) {
        if (mContainer == null || mParams == null) return;
        mParams.x = x;
        mParams.y = y;
        try {
            mWindowManager.updateViewLayout(mContainer, mParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void settleToSide() {
        if (mContainer == null || mParams == null) return;
        int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        int left = mSettleMargin;
        int right = screenWidth - mParams.width - mSettleMargin;
        int target = (mParams.x + mParams.width / 2) < screenWidth / 2 ? left : right;
        final int y = mParams.y;
        mSettleAnimator = ValueAnimator.ofInt(mParams.x, target);
        mSettleAnimator.setDuration(200);
        mSettleAnimator.addUpdateListener(a -> moveTo((int) a.getAnimatedValue(), y));
        mSettleAnimator.start();
    }

    /**
     * Takes every touch from the child: a move past the touch slop drags the window, anything
     * shorter is a tap passed on to the child.
     */
    private class DragLayout extends FrameLayout {
        private final View mChild;
        private final int mTouchSlop;
        private float mDownRawX, mDownRawY;
        private int mDownX, mDownY;
        private boolean mDragging;

        DragLayout(Context context, View child) {
            super(context);
            mChild = child;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (mSettleAnimator != null) {
                        mSettleAnimator.cancel();
                    }
                    mDownRawX = event.getRawX();
                    mDownRawY = event.getRawY();
                    mDownX = mParams.x;
                    mDownY = mParams.y;
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - mDownRawX;
                    float dy = event.getRawY() - mDownRawY;
                    if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                        mDragging = true;
                    }
                    if (mDragging && mDragStyle != DRAG_STYLE_NONE) {
                        moveTo(mDownX + (int) dx, Math.max(0, mDownY + (int) dy));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    if (!mDragging) {
                        mChild.performClick();
                    } else if (mDragStyle == DRAG_STYLE_SETTLE_SIDE) {
                        settleToSide();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging && mDragStyle == DRAG_STYLE_SETTLE_SIDE) {
                        settleToSide();
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
