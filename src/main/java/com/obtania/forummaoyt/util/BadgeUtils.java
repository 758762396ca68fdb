package com.obtania.forummaoyt.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;

/**
 * Puts the unread count on the launcher icon, used when the app exits so the count stays visible
 * while it is not running. The count is the last IM unread total MainActivity stored
 * (SharePreferencesUtil "imUnreadNum") plus the unread purchase inquiries from the main page
 * (setting preferences "inquiry_purchase_unread_total"); 0 clears the badge.
 * Launchers with their own badge interface are told directly (Huawei/Honor, Samsung, LG, HTC,
 * Sony and others listening to BADGE_COUNT_UPDATE); elsewhere (e.g. Xiaomi, stock Android 8+)
 * badges follow notifications and nothing is sent.
 */
public class BadgeUtils {

    public interface OnSetBadgeFinishListener {
        void onFinish();
    }

    /**
     * Sets the badge, then calls listener.onFinish on the calling thread; onFinish is called even
     * when the launcher refuses the badge.
     */
    public static void showBadge(OnSetBadgeFinishListener listener) {
        Context context = LocalApplication.appContext;
        try {
            if (context != null) {
                setBadgeCount(context, getUnreadCount(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    private static int getUnreadCount(Context context) {
        int im = SharePreferencesUtil.getInstance().getIntValue("imUnreadNum");
        int inquiry = ManagerSharedpreferences.getInstance().getPreferencesSetting(context)
                .getInt("inquiry_purchase_unread_total", 0);
        return Math.max(0, im) + Math.max(0, inquiry);
    }

    private static void setBadgeCount(Context context, int count) {
        String launcherClass = getLauncherClassName(context);
        if (launcherClass == null) {
            return;
        }
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", launcherClass);
            extra.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } else if (manufacturer.contains("sony")) {
            Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherClass);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
            context.sendBroadcast(intent);
        } else if (manufacturer.contains("xiaomi")) {
            // MIUI shows the count of the app's notifications; nothing to send.
        } else {
            // Samsung, LG, HTC and other launchers that follow this broadcast.
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClass);
            context.sendBroadcast(intent);
        }
    }

    private static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        ComponentName component = launch.getComponent();
        return component == null ? null : component.getClassName();
    }
}
