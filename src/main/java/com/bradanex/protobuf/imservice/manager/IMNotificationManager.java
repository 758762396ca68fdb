package com.bradanex.protobuf.imservice.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.bradanex.protobuf.utils.Logger;

/**
 * @desc 会话的系统通知
 * The IM layer shows no message notifications itself (the app does, see UtilEcerIMPush). A
 * notification posted with the session key as its tag and SESSION_NOTIFICATION_ID as its id is
 * removed when the chat of that session is opened.
 */
public class IMNotificationManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMNotificationManager.class);

    private static IMNotificationManager inst = new IMNotificationManager();

    public static IMNotificationManager instance() {
        return inst;
    }

    public static final int SESSION_NOTIFICATION_ID = 0x494d;

    private IMNotificationManager() {
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
    }

    public void cancelSessionNotifications(String sessionKey) {
        if (ctx == null || sessionKey == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            logger.d("notification#cancel %s", sessionKey);
            notificationManager.cancel(sessionKey, SESSION_NOTIFICATION_ID);
        }
    }
}
