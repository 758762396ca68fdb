/* Stand-in for com.krt.refreshcontainerlib (RefreshContainer; not served by any registry), written from the app's calls. */
package com.krt.refreshcontainerlib.extra;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** A plain refresh header: one centred line of text. */
public class OrdinaryRefreshStyle {
    public OrdinaryRefreshStyle() {
    }

    public View createRefreshView(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setBackgroundColor(0xF0FFFFFF);
        text.setText("Refreshing...");
        return text;
    }
}
