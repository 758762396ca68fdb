package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.bean.PictureLoop;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture carousel: one picture per page with a row of dots at the bottom for the current one.
 * With more than one picture it turns endlessly, by itself every delay milliseconds, and stops
 * while a finger is on it. A tap reports the picture's index in the list given to addImage.
 * <p>
 * addImage collects pictures and commit shows what was collected since the previous commit.
 */
public class SlideImage extends FrameLayout {
    /** Pages offered per picture so that swiping seems endless in both directions. */
    private static final int LOOP_FACTOR = 1000;

    private final ViewPager viewPager;
    private final LinearLayout dotLayout;
    private final List<PictureLoop> pending = new ArrayList<>();
    private final List<PictureLoop> items = new ArrayList<>();
    private int dotSize;
    private int dotSpace;
    private int delay = 3000;
    private OnItemClickListener onItemClickListener;
    private boolean attached;

    public interface OnItemClickListener {
        void onItemClick(View v, int index);
    }

    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            if (items.size() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                postDelayed(this, delay);
            }
        }
    };

    public SlideImage(Context context) {
        this(context, null);
    }

    public SlideImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        dotSize = (int) (6 * density);
        dotSpace = (int) (6 * density);

        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dotLayout = new LinearLayout(context);
        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams dotParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        dotParams.bottomMargin = (int) (8 * density);
        addView(dotLayout, dotParams);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    /** Gap between two dots, in pixels. */
    public void setDotSpace(int dotSpace) {
        this.dotSpace = dotSpace;
        buildDots();
    }

    /** Diameter of a dot, in pixels. */
    public void setDotSize(int dotSize) {
        this.dotSize = dotSize;
        buildDots();
    }

    /** Time each picture stays before the next one turns in, in milliseconds. */
    public void setDelay(int delay) {
        this.delay = delay;
        restartAutoPlay();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void addImage(List<PictureLoop> pictures) {
        if (pictures != null) {
            pending.addAll(pictures);
        }
    }

    /** Shows the pictures added since the last commit, starting from the first. */
    public void commit() {
        items.clear();
        items.addAll(pending);
        pending.clear();
        viewPager.setAdapter(new SlideAdapter());
        // Starting in the middle of the looped range leaves room to swipe both ways.
        int start = items.size() > 1 ? items.size() * (LOOP_FACTOR / 2) : 0;
        viewPager.setCurrentItem(start, false);
        buildDots();
        restartAutoPlay();
    }

    private void buildDots() {
        dotLayout.removeAllViews();
        if (items.size() <= 1) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            if (i > 0) {
                lp.leftMargin = dotSpace;
            }
            dotLayout.addView(dot, lp);
        }
        selectDot(viewPager.getCurrentItem());
    }

    private void selectDot(int position) {
        int count = dotLayout.getChildCount();
        if (count == 0) {
            return;
        }
        int selected = position % count;
        for (int i = 0; i < count; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == selected ? Color.WHITE : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
            dotLayout.getChildAt(i).setBackground(circle);
        }
    }

    private void restartAutoPlay() {
        removeCallbacks(autoPlay);
        if (attached && items.size() > 1 && delay > 0) {
            postDelayed(autoPlay, delay);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(autoPlay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                restartAutoPlay();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        restartAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }

    private class SlideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size() > 1 ? items.size() * LOOP_FACTOR : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int index = position % items.size();
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(items.get(index).getPic()).centerCrop().into(imageView);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, index);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
