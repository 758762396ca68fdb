/* Stand-in for Android-PickerView 4.1.x (not served by any registry), written from the app's calls. */
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Gets the inflated custom layout so the caller can wire its buttons. */
public interface CustomListener {
    void customLayout(View v);
}
