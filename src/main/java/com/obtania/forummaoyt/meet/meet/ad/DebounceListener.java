/*
 * Click listener that passes a click to doClick only when more than getInterval() ms (1000 by
 * default) have passed since the last accepted click, ignoring null views and views with id 0.
 */
package com.obtania.forummaoyt.meet.meet.ad;

import android.view.View;

public abstract class DebounceListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now > lastClickTime + getInterval()) {
            lastClickTime = now;
            doClick(v);
        }
    }

    protected int getInterval() {
        return 1000;
    }

    protected abstract void doClick(View v);
}
