/* Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library; not served by any registry), written from the app's calls. */
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/** Texts and icon of the "pull / release / refreshing" label. */
public interface ILoadingLayout {
    void setLastUpdatedLabel(CharSequence label);

    void setLoadingDrawable(Drawable drawable);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
