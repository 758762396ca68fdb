/* Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver (not served by any registry), written from the app's calls. */
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base receiver for the push service's broadcasts. A notification message (extras title,
 * description and intent_uri, the screen its click opens) is shown in the notification bar, as the
 * push service does for the app; anything else is only logged.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PushMessageReceiver", "push broadcast: " + (intent == null ? null : intent.getAction()));
        if (intent == null || !intent.hasExtra("title")) {
            return;
        }
        try {
            Intent click = Intent.parseUri(intent.getStringExtra("intent_uri"), Intent.URI_INTENT_SCHEME);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("description"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, click, PendingIntent.FLAG_IMMUTABLE))
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(intent.getStringExtra("title").hashCode(), notification);
        } catch (Exception e) {
            Log.e("PushMessageReceiver", "bad message", e);
        }
    }
}
