package com.obtania.forummaoyt.listener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Load-more listener for a RecyclerView. Subclasses override onBottom, which runs once each time
 * the list comes to rest with its last item visible after the user scrolled towards the end.
 * Works with linear, grid and staggered-grid layout managers.
 */
public abstract class RycOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * True after a downward scroll (dy > 0) since the list last came to rest, so resting at the
     * bottom after scrolling up does not load again.
     */
    private boolean scrolledDown = false;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy > 0) {
            scrolledDown = true;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        boolean wasDown = scrolledDown;
        scrolledDown = false;
        if (!wasDown) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int itemCount = layoutManager.getItemCount();
        if (itemCount > 0 && findLastVisibleItemPosition(layoutManager) >= itemCount - 1) {
            onBottom();
        }
    }

    /**
     * Called on the main thread when the list has been scrolled to its last item. The default
     * does nothing.
     */
    public void onBottom() {
    }

    private static int findLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too.
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggered = (StaggeredGridLayoutManager) layoutManager;
            int[] last = staggered.findLastVisibleItemPositions(null);
            int max = RecyclerView.NO_POSITION;
            for (int position : last) {
                if (position > max) {
                    max = position;
                }
            }
            return max;
        }
        return RecyclerView.NO_POSITION;
    }
}
