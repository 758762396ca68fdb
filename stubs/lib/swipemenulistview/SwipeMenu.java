/* Stand-in for SwipeMenuListView (a vendored copy in package swipemenulistview; not served by any registry), written from the app's calls. */
package swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The buttons uncovered when a row is swiped left. */
public class SwipeMenu {
    private final Context mContext;
    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    Context getContext() {
        return mContext;
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
