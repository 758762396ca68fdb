package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The friend list of the group-creation screen. It has the same contract as
 * PinnedHeaderExpandableListView (setHeaderView, pinned row of the expanded group) and takes all
 * of its behaviour from it.
 */
public class CustomExpandableListView extends PinnedHeaderExpandableListView {

    public CustomExpandableListView(Context context) {
        super(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
