/*
 * Runs as a foreground service that lives only while the push activity binds it from onPause.
 * Creating it posts a low-importance notification built from the subclass's icon and string
 * resource, and destroying it removes that notification.
 */
package com.obtania.forummaoyt.live.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * 推流前台服务
 */
public abstract class VPushService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder: clients need only the binding, not any methods on it.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 14 (UPSIDE_DOWN_CAKE), startForeground takes a service type, here remote
        // messaging; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(10, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(10, createNotification());
        }

    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    private Notification createNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String id = "VPush_channel_id_01";
        // Notification channels exist from Android 8 (O); creating a channel whose id already
        // exists does not duplicate it, so every service start can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel mChannel = new NotificationChannel(id, "VPush", NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("VPush");
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        builder.setSmallIcon(getIcon());
        builder.setContentTitle(getResources().getString(getContent()));
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();

        return notification;
    }

    protected abstract int getIcon();

    /**
     * String resource id used as the notification title.
     */
    protected abstract int getContent();
}
