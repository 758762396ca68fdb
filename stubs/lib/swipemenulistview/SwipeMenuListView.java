/* Stand-in for SwipeMenuListView (a vendored copy in package swipemenulistview; not served by any registry), written from the app's calls. */
package swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A ListView whose rows can be swiped left to uncover the buttons made by the SwipeMenuCreator.
 * A button tap reports (row position, menu, button index) to the OnMenuItemClickListener and then
 * closes the row unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int mTouchSlop;
    private SwipeMenuCreator mCreator;
    private OnMenuItemClickListener mMenuListener;
    private MenuRow mTouchRow;
    private MenuRow mOpenRow;
    private float mDownX;
    private float mDownY;
    private float mStartOffset;
    private boolean mSwiping;
    private boolean mSwallowGesture;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mSwallowGesture = false;
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
            mStartOffset = mTouchRow != null ? mTouchRow.mContent.getTranslationX() : 0f;
            if (mOpenRow != null) {
                // A touch on the open row's content, or on another row, closes the open row first.
                boolean onMenu = mOpenRow == mTouchRow && mDownX >= mTouchRow.getWidth() - mTouchRow.menuWidth();
                // A touch on another row closes the open row and then goes on as an ordinary touch
                // here; the library's list cancels that gesture as well, so the other row gets no
                // press or click.
                if (!onMenu) {
                    mSwallowGesture = mOpenRow == mTouchRow;
                    mOpenRow.close();
                }
            }
        }
        if (mSwallowGesture) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && startsSwipe(ev)) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel); // stop the list's own press / scroll handling
                    cancel.recycle();
                }
                if (mSwiping) {
                    mTouchRow.drag(mStartOffset + ev.getX() - mDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    mTouchRow.settle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startsSwipe(MotionEvent ev) {
        if (mSwiping) return true;
        if (mTouchRow == null || mTouchRow.mMenu.getMenuItems().isEmpty()) return false;
        float dx = ev.getX() - mDownX;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mSwiping = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mSwiping;
    }

    /** Wraps every row of the app's adapter in a MenuRow. */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter mInner;

        MenuAdapter(ListAdapter inner) {
            mInner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mInner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mInner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mInner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mInner.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mInner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mInner.getItemViewType(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return mInner.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = mInner.getView(position, row == null ? null : row.mContent, parent);
            if (row == null || row.mContent != content) row = new MenuRow(parent.getContext(), content);
            row.mPosition = position;
            row.closeNow();
            return row;
        }
    }

    /** A row: the menu buttons at the right edge, under the app's row view. */
    private class MenuRow extends FrameLayout {
        final View mContent;
        final SwipeMenu mMenu;
        final LinearLayout mMenuView;
        int mPosition;

        MenuRow(Context context, View content) {
            super(context);
            mContent = content;
            mMenu = new SwipeMenu(context);
            // This SwipeMenu carries no view type, unlike the library's one, so a creator cannot
            // tell rows of different view types apart and every row gets the same buttons.
            if (mCreator != null) mCreator.create(mMenu);
            mMenuView = new LinearLayout(context);
            List<SwipeMenuItem> items = mMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                button.setText(item.title);
                button.setTextColor(item.titleColor);
                if (item.titleSize > 0) button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                button.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
                final int index = i;
                button.setOnClickListener(v -> {
                    boolean keepOpen = mMenuListener != null && mMenuListener.onMenuItemClick(mPosition, mMenu, index);
                    if (!keepOpen) close();
                });
                mMenuView.addView(button, new LinearLayout.LayoutParams(
                        item.width > 0 ? item.width : LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            mMenuView.setVisibility(INVISIBLE);
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                    lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        float menuWidth() {
            return mMenuView.getWidth();
        }

        void drag(float offset) {
            mMenuView.setVisibility(VISIBLE);
            mContent.setTranslationX(Math.max(-menuWidth(), Math.min(0f, offset)));
        }

        void settle() {
            // Only the drag distance decides here, so past half the menu width opens the row and
            // anything less closes it; the library's row also opens on a quick leftward fling that
            // stops short of half.
            if (mContent.getTranslationX() < -menuWidth() / 2f) {
                mContent.animate().translationX(-menuWidth()).setDuration(200).start();
                mOpenRow = this;
            } else {
                close();
            }
        }

        void close() {
            mContent.animate().translationX(0f).setDuration(200)
                    .withEndAction(() -> mMenuView.setVisibility(INVISIBLE)).start();
            if (mOpenRow == this) mOpenRow = null;
        }

        void closeNow() {
            mContent.animate().cancel();
            mContent.setTranslationX(0f);
            mMenuView.setVisibility(INVISIBLE);
            if (mOpenRow == this) mOpenRow = null;
        }
    }
}
