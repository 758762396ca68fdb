/* Stand-in for SwipeMenuListView (a vendored copy in package swipemenulistview; not served by any registry), written from the app's calls. */
package swipemenulistview;

import android.widget.BaseAdapter;

/** Base class for adapters used with {@link SwipeMenuListView}; every row gets the swipe menu. */
public abstract class BaseSwipListAdapter extends BaseAdapter {
}
