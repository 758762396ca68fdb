/* Stand-in for com.krt.refreshcontainerlib (RefreshContainer; not served by any registry), written from the app's calls. */
package com.krt.refreshcontainerlib;

/** Called when the user pulls down to refresh or pulls up at the end to load more. */
public interface IRefreshLoadMoreCallback {
    void onRefresh();

    void onLoadMore();
}
