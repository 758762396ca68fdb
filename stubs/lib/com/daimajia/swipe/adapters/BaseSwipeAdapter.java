/* Stand-in for AndroidSwipeLayout (com.daimajia.swipe; not served by any registry), written from the app's calls. */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Adapter for rows holding a SwipeLayout: new rows come from generateView, every row is bound by
 * fillValues, and closeAllItems closes every row's SwipeLayout.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final Set<SwipeLayout> mLayouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());

    /** Id of the SwipeLayout inside the row view. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = generateView(position, parent);
        }
        View swipe = convertView.findViewById(getSwipeLayoutResourceId(position));
        if (swipe instanceof SwipeLayout) {
            SwipeLayout layout = (SwipeLayout) swipe;
            if (!mLayouts.add(layout)) layout.close(); // a reused row starts closed
        }
        fillValues(position, convertView);
        return convertView;
    }

    public void closeAllItems() {
        for (SwipeLayout layout : mLayouts) layout.close();
    }
}
