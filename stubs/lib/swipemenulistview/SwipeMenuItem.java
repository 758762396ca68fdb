/* Stand-in for SwipeMenuListView (a vendored copy in package swipemenulistview; not served by any registry), written from the app's calls. */
package swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One menu button: background, width in pixels, title and optional icon. */
public class SwipeMenuItem {
    private final Context mContext;
    Drawable background;
    int width;
    String title;
    int titleColor = 0xFFFFFFFF;
    int titleSize;
    Drawable icon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int color) {
        this.titleColor = color;
    }

    /** Title size in sp. */
    public void setTitleSize(int size) {
        this.titleSize = size;
    }

    public void setIcon(int resId) {
        this.icon = mContext.getDrawable(resId);
    }
}
