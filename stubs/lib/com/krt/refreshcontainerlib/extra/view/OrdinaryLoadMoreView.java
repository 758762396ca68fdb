/* Stand-in for com.krt.refreshcontainerlib (RefreshContainer; not served by any registry), written from the app's calls. */
package com.krt.refreshcontainerlib.extra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The "loading more" footer: an optional icon and a line of text. */
public class OrdinaryLoadMoreView extends LinearLayout {
    private final ImageView mIcon;

    public OrdinaryLoadMoreView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xF0FFFFFF);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        mIcon = new ImageView(context);
        mIcon.setVisibility(GONE);
        addView(mIcon, new LayoutParams(pad * 2, pad * 2));
        TextView text = new TextView(context);
        text.setText("Loading...");
        text.setPadding(pad / 2, 0, 0, 0);
        addView(text);
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
        mIcon.setVisibility(VISIBLE);
    }
}
