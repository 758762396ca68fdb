/*
 * Hosts a custom pager with a thin horizontal progress bar at its bottom that tracks the current
 * page, and advances the pager on a timer. Each advance runs from a posted runnable that fires
 * only once. The page-change listener stops the timer while the pager scrolls and starts it again
 * when the scroll ends. The runnable's wrap-around uses count from setCount, while total from
 * setAdapter sets the indicator's range and whether it is shown.
 */
package com.obtania.forummaoyt.meet.meet.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.CustomViewPager;

public class AdViewPager extends FrameLayout {
    private CustomViewPager viewPager;
    private ProgressBar pageIndicator;
    /**
     * Wrap-around bound for the auto-advance runnable; it is set only by setCount and is separate
     * from total, which only drives the indicator.
     */
    private int count = 0;
    private int currentIndex = 0;
    private int interval = 3000;
    /**
     * Moves one page forward and wraps to 0 once the index reaches count: with count 3, index 2
     * becomes 3 and then 0. It does not post itself again; the next advance is scheduled by the
     * listener when the scroll ends in the idle state.
     */
    private final Runnable autoPageRunnable = () -> {
        currentIndex++;
        if (currentIndex >= count) {
            currentIndex = 0;
        }
        viewPager.setCurrentItem(currentIndex, true);
    };
    /**
     * Number of pages the indicator covers; at 0 or below, the selection listener leaves the
     * progress unchanged.
     */
    private int total = 0;

    public AdViewPager(Context context) {
        this(context, null);
    }

    public AdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new CustomViewPager(context, attrs);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pageIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        pageIndicator.setProgressDrawable(getResources().getDrawable(R.drawable.update_progressbar_bg));
        pageIndicator.setIndeterminate(false);
        pageIndicator.setProgress(0);
        // The bar is 220 by 2 dp in pixels, e.g. 660 by 6 px at density 3; the bottom margin of 20
        // set below is in raw pixels.
        int w = (int) (220 * context.getResources().getDisplayMetrics().density);
        int h = (int) (2 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(w, h);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.setMargins(0, 0, 0, 20);
        addView(pageIndicator, params);
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                if (total > 0) {
                    // Maps an adapter position onto progress 1..total, so a position beyond total
                    // still fits: total 4 and position 9 give progress 2.
                    int pos = position % total;
                    pageIndicator.setProgress(pos + 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging or settling cancels any pending advance so the pager cannot jump
                // mid-gesture; reaching idle restarts a full interval.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    startAutoPage();
                } else {
                    stopAutoPage();
                }
                viewPager.setScanScroll(ViewPager.SCROLL_STATE_SETTLING != state);
            }
        });
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void reset() {
        currentIndex = 0;
    }

    public void startAutoPage() {
        startAutoPage(true);
    }

    public void startAutoPage(boolean scrollable) {
        // Cancelling first keeps at most one advance pending, however often this is called.
        stopAutoPage();
        // With scrollable false, the timer runs only when total is above 1; otherwise no advance
        // is posted and setScanScroll(false) is passed to the pager.
        if (scrollable || total > 1) {
            postDelayed(autoPageRunnable, interval);
        } else {
            viewPager.setScanScroll(false);
        }
    }

    public void stopAutoPage() {
        removeCallbacks(autoPageRunnable);
    }

    public CustomViewPager getViewPager() {
        return viewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        setAdapter(adapter, -1);
    }

    public void setAdapter(PagerAdapter adapter, int total) {
        viewPager.setAdapter(adapter);
        // The one-argument overload passes -1, which hides the indicator and keeps its old max;
        // progress 1 marks the first page as current.
        pageIndicator.setVisibility(total > 1 ? VISIBLE : GONE);
        this.total = total;
        if (total > 0) {
            pageIndicator.setMax(total);
            pageIndicator.setProgress(1);
        }
    }
}
