/*
 * Shows an emoji keyboard. setAdapter reads the emoji resource ids and cuts them into GridView
 * pages, which a plain ViewPager shows. It also fills a row of dots, which the page-change
 * listener recolours as pages change. Every grid is built once and kept in a list; EmoPagerAdapter
 * only adds those same views to the pager or removes them. Each grid's item listener reads the
 * onItemClick field at tap time, so the click listener may be set before or after setAdapter.
 * onMeasure supplies a height when the parent does not fix one.
 */
package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtania.forummaoyt.helper.Emoparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji keyboard of the chat screens: the emoji of Emoparser in pages of EMO_PER_PAGE (7 columns,
 * 4 rows), each page ending with a delete key, and a row of dots for the current page.
 * <p>
 * A tap reports (pos, page): pos is page * EMO_PER_PAGE plus the cell's place on the page, so
 * for an emoji it is its index in getMAOYT_EMO_RES_IDS, and for the delete key it is
 * min((page + 1) * EMO_PER_PAGE, emoji count).
 */
public class MaoytEmoGridView extends LinearLayout {
    /**
     * With the delete key added, each page holds 28 cells, exactly COLUMNS * ROWS.
     */
    public static final int EMO_PER_PAGE = 27;
    private static final int COLUMNS = 7;
    private static final int ROWS = 4;

    private final ViewPager viewPager;
    private final LinearLayout dotLayout;
    private final float density;
    /**
     * One emoji cell is 45dp in pixels. Both onMeasure and each cell's layout params use it, so
     * four rows fill the measured height.
     */
    private final int cellHeight;
    private OnMaoytEmoGridViewItemClick onItemClick;

    public interface OnMaoytEmoGridViewItemClick {
        void onItemClick(int pos, int page);
    }

    public MaoytEmoGridView(Context context) {
        this(context, null);
    }

    public MaoytEmoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        density = context.getResources().getDisplayMetrics().density;
        cellHeight = (int) (45 * density);

        viewPager = new ViewPager(context);
        // Height 0 with weight 1 lets the pager take whatever height the dot row leaves.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        dotLayout = new LinearLayout(context);
        dotLayout.setOrientation(HORIZONTAL);
        dotLayout.setGravity(Gravity.CENTER);
        int dotPad = (int) (8 * density);
        dotLayout.setPadding(0, dotPad, 0, dotPad);
        addView(dotLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // selectDot loops over the dot children, so when no dots exist this callback changes
        // nothing.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    public void setOnEmoGridViewItemClick(OnMaoytEmoGridViewItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    /** Builds the pages from Emoparser's emoji table. */
    public void setAdapter() {
        int[] emoIds = Emoparser.getInstance(getContext()).getMAOYT_EMO_RES_IDS();
        // Ceiling division, so a partly filled last page still counts: 60 emoji give (60 + 26) /
        // 27 = 3 pages, and the last page holds emoji 54 to 59.
        int pageCount = (emoIds.length + EMO_PER_PAGE - 1) / EMO_PER_PAGE;
        List<GridView> pages = new ArrayList<>();
        for (int page = 0; page < pageCount; page++) {
            pages.add(createPage(emoIds, page));
        }
        viewPager.setAdapter(new EmoPagerAdapter(pages));

        dotLayout.removeAllViews();
        // With one page or none, no dots are added and the dot row stays empty.
        if (pageCount > 1) {
            int dotSize = (int) (6 * density);
            for (int i = 0; i < pageCount; i++) {
                LayoutParams lp = new LayoutParams(dotSize, dotSize);
                // Half a dot of margin on each side leaves one dot width between neighbours: 3dp +
                // 3dp around each 6dp dot.
                lp.leftMargin = lp.rightMargin = dotSize / 2;
                dotLayout.addView(new View(getContext()), lp);
            }
            selectDot(0);
        }
    }

    private GridView createPage(int[] emoIds, final int page) {
        int from = page * EMO_PER_PAGE;
        int to = Math.min(from + EMO_PER_PAGE, emoIds.length);
        // The array has one more cell than the page has emoji. For a last page of 6 emoji it has 7
        // cells, and indices 0 to 5 hold emoji.
        final int[] cells = new int[to - from + 1];
        System.arraycopy(emoIds, from, cells, 0, to - from);
        // The last cell is the delete key.
        cells[cells.length - 1] = android.R.drawable.ic_input_delete;

        GridView grid = new GridView(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        grid.setVerticalScrollBarEnabled(false);
        grid.setAdapter(new EmoCellAdapter(cells));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClick != null) {
                    // position counts cells on this page only, so pos continues across pages: cell
                    // 3 of page 2 reports 2 * 27 + 3 = 57.
                    onItemClick.onItemClick(page * EMO_PER_PAGE + position, page);
                }
            }
        });
        return grid;
    }

    private void selectDot(int page) {
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            // Every dot is repainted on each call, so the dot of the previous page returns to
            // light gray without that page being tracked.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == page ? Color.GRAY : Color.LTGRAY);
            dotLayout.getChildAt(i).setBackground(circle);
        }
    }

    /**
     * Without a fixed height (wrap_content) the view takes the height of the four emoji rows and
     * the dots, so the pager inside it is not measured to nothing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            // The 22dp is the dot row: 8dp padding above and below plus a 6dp dot. At density 2
            // that gives 4 * 90 + 44 = 404 pixels, plus this view's padding.
            int wanted = ROWS * cellHeight + (int) (22 * density) + getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                // Under AT_MOST the parent's limit caps the height; under UNSPECIFIED the full
                // wanted height is used.
                wanted = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(wanted, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private class EmoCellAdapter extends BaseAdapter {
        private final int[] cells;

        EmoCellAdapter(int[] cells) {
            this.cells = cells;
        }

        @Override
        public int getCount() {
            return cells.length;
        }

        @Override
        public Object getItem(int position) {
            return cells[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This grid only ever holds ImageViews made below, so a recycled view casts safely.
            // Only a new cell needs its layout params, padding and scale type set.
            ImageView cell = (ImageView) convertView;
            if (cell == null) {
                cell = new ImageView(getContext());
                cell.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
                int pad = (int) (8 * density);
                cell.setPadding(pad, pad, pad, pad);
                cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            cell.setImageResource(cells[position]);
            return cell;
        }
    }

    private static class EmoPagerAdapter extends PagerAdapter {
        private final List<GridView> pages;

        EmoPagerAdapter(List<GridView> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its GridView itself, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pages already exist from setAdapter. destroyItem removes a grid from the
            // container, and this call adds the same grid back.
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
