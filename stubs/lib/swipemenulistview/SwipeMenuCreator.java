/* Stand-in for SwipeMenuListView (a vendored copy in package swipemenulistview; not served by any registry), written from the app's calls. */
package swipemenulistview;

/** Fills the menu shown behind a row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
