package com.obtania.forummaoyt.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Watches a window's root view and tells listeners when the soft keyboard opens or closes. The
 * keyboard counts as open when the visible part of the window is shorter than the root view by
 * more than a quarter of the root height.
 */
public class SoftKeyBroadManager implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        /**
         * @param keyboardHeightInPx height the keyboard covers, without the part that is hidden
         *                           even when the keyboard is closed (e.g. a navigation bar).
         */
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new LinkedList<>();
    private final View activityRootView;
    private boolean isSoftKeyboardOpened;
    /** Covered height seen while the keyboard is closed; -1 until measured. */
    private int closedCoveredHeight = -1;

    /**
     * @param activityRootView the decor view (or any view spanning the window); the manager
     *                         listens to its layout passes for as long as the view lives.
     */
    public SoftKeyBroadManager(View activityRootView) {
        this.activityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = activityRootView.getRootView().getHeight();
        if (rootHeight <= 0) {
            return;
        }
        int covered = rootHeight - visible.bottom;
        boolean open = covered > rootHeight / 4;
        if (!open) {
            closedCoveredHeight = Math.max(0, covered);
        }
        if (open && !isSoftKeyboardOpened) {
            isSoftKeyboardOpened = true;
            int keyboardHeight = covered - Math.max(0, closedCoveredHeight);
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        } else if (!open && isSoftKeyboardOpened) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
