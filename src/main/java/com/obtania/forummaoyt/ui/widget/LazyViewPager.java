package com.obtania.forummaoyt.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * ViewPager that does not build pages ahead. With the default offscreen page limit of 0 only the
 * current page exists: the adapter's instantiateItem runs for a page when it becomes the current
 * one, once the pager has come to rest on it, and pages left behind are destroyed. A neighbour
 * shows empty while it is being swiped in. Callers may count on instantiateItem meaning "this page
 * is now shown". With setOffscreenPageLimit(1) or more it builds pages ahead like ViewPager.
 * <p>
 * It also ignores the pointer-index errors a plain ViewPager can throw while a zoomable child
 * handles a pinch.
 */
public class LazyViewPager extends ViewPager {
    /** Pages kept on each side of the current one; 0 keeps only the current page. */
    private int offscreenPageLimit = 0;
    private LazyAdapter lazyAdapter;
    private int scrollState = SCROLL_STATE_IDLE;
    /** The pages held differ from what the limit allows; fixed once the pager is idle. */
    private boolean swapPending;

    private final Runnable swapRunnable = new Runnable() {
        @Override
        public void run() {
            if (swapPending && scrollState == SCROLL_STATE_IDLE && lazyAdapter != null) {
                swapPending = false;
                // getItemPosition below turns the placeholder of the current page and the real
                // pages of the others into POSITION_NONE, so ViewPager rebuilds exactly those.
                lazyAdapter.notifyDataSetChanged();
            }
        }
    };

    public LazyViewPager(Context context) {
        this(context, null);
    }

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE && swapPending) {
                    // Posted: ViewPager reports idle in the middle of finishing its own scroll.
                    post(swapRunnable);
                }
            }
        });
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(0, limit);
        // ViewPager keeps at least one page on each side; for 0 the extra ones are placeholders.
        super.setOffscreenPageLimit(Math.max(1, limit));
        if (lazyAdapter != null) {
            swapPending = true;
            post(swapRunnable);
        }
    }

    @Override
    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (lazyAdapter != null) {
            lazyAdapter.release();
        }
        swapPending = false;
        lazyAdapter = adapter == null ? null : new LazyAdapter(adapter);
        super.setAdapter(lazyAdapter);
    }

    private boolean isLazy() {
        return offscreenPageLimit == 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Stands for a page that is not built; it has no view. */
    private static final class Placeholder {
        final int position;

        Placeholder(int position) {
            this.position = position;
        }
    }

    /**
     * Wraps the caller's adapter: pages other than the current one become placeholders while the
     * pager is lazy. Everything else is passed through.
     */
    private final class LazyAdapter extends PagerAdapter {
        private final PagerAdapter adapter;
        /** Pages the caller's adapter has built, with the position each was built for. */
        private final Map<Object, Integer> positions = new IdentityHashMap<>();
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };

        LazyAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (isLazy() && position != getCurrentItem()) {
                return new Placeholder(position);
            }
            Object page = adapter.instantiateItem(container, position);
            positions.put(page, position);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof Placeholder) {
                return;
            }
            positions.remove(object);
            adapter.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof Placeholder) {
                schedule();
                return;
            }
            adapter.setPrimaryItem(container, position, object);
            if (isLazy() && positions.size() > 1) {
                schedule();
            }
        }

        private void schedule() {
            swapPending = true;
            if (scrollState == SCROLL_STATE_IDLE) {
                post(swapRunnable);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return !(object instanceof Placeholder) && adapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            int current = getCurrentItem();
            if (object instanceof Placeholder) {
                int position = ((Placeholder) object).position;
                if (position >= getCount() || !isLazy() || position == current) {
                    return POSITION_NONE;
                }
                return POSITION_UNCHANGED;
            }
            int result = adapter.getItemPosition(object);
            if (result == POSITION_NONE) {
                return result;
            }
            Integer built = positions.get(object);
            int position = result == POSITION_UNCHANGED ? (built == null ? -1 : built) : result;
            if (isLazy() && position != current) {
                return POSITION_NONE;
            }
            positions.put(object, position);
            return result;
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            adapter.restoreState(state, loader);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapter.getPageTitle(position);
        }

        @Override
        public float getPageWidth(int position) {
            return adapter.getPageWidth(position);
        }
    }
}
