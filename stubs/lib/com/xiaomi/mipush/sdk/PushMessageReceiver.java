/* Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver (not served by any registry), written from the app's calls. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Base receiver for push broadcasts. Without the push service there is nothing to hand on, so a broadcast is only logged. */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PushMessageReceiver", "push broadcast: " + (intent == null ? null : intent.getAction()));
    }
}
