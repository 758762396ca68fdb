package com.bradanex.protobuf.imservice.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.bradanex.protobuf.DB.DBInterface;
import com.bradanex.protobuf.DB.sp.LoginSp;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.manager.IMContactManager;
import com.bradanex.protobuf.imservice.manager.IMGroupManager;
import com.bradanex.protobuf.imservice.manager.IMHeartBeatManager;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMMessageManager;
import com.bradanex.protobuf.imservice.manager.IMNotificationManager;
import com.bradanex.protobuf.imservice.manager.IMSessionManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.manager.IMUnreadMsgManager;
import com.bradanex.protobuf.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * @desc IM服务：持有各个manager，界面通过IMServiceConnector绑定后取用
 * Started (as a foreground service when a notification was handed over with
 * setServiceNotification before the start) or only bound; either way the managers are started
 * once. After every login (LoginEvent LOGIN_OK / LOCAL_LOGIN_MSG_SERVICE, on the EventBus
 * background thread) it loads the contacts, sessions and unread counts.
 */
public class IMService extends Service {
    private static Logger logger = Logger.getLogger(IMService.class);

    private static final int FOREGROUND_NOTIFICATION_ID = 0x1001;

    private static volatile Notification serviceNotification;

    private final IMServiceBinder binder = new IMServiceBinder();

    private final IMSocketManager socketMgr = IMSocketManager.instance();
    private final IMLoginManager loginMgr = IMLoginManager.instance();
    private final IMHeartBeatManager heartBeatManager = IMHeartBeatManager.instance();
    private final IMMessageManager messageMgr = IMMessageManager.instance();
    private final IMSessionManager sessionMgr = IMSessionManager.instance();
    private final IMUnreadMsgManager unReadMsgMgr = IMUnreadMsgManager.instance();
    private final IMContactManager contactMgr = IMContactManager.instance();
    private final IMGroupManager groupMgr = IMGroupManager.instance();
    private final IMNotificationManager notificationMgr = IMNotificationManager.instance();

    private boolean managersStarted = false;

    public class IMServiceBinder extends Binder {
        public IMService getService() {
            return IMService.this;
        }
    }

    /**
     * The notification shown while the service runs in the foreground; set it before starting
     * the service with startForegroundService.
     */
    public static void setServiceNotification(Notification notification) {
        serviceNotification = notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.i("IMService onCreate");
        startForegroundIfSet();
        EventBus.getDefault().register(this);
        startManagers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.i("IMService onStartCommand");
        startForegroundIfSet();
        startManagers();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.i("IMService onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        logger.i("IMService onDestroy");
        EventBus.getDefault().unregister(this);
        stopForeground(true);
        super.onDestroy();
    }

    private void startForegroundIfSet() {
        Notification notification = serviceNotification;
        if (notification != null) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    private synchronized void startManagers() {
        if (managersStarted) {
            return;
        }
        managersStarted = true;
        Context ctx = getApplicationContext();
        SystemConfigSp.instance().init(ctx);
        LoginSp.instance().init(ctx);
        socketMgr.onStartIMManager(ctx);
        loginMgr.onStartIMManager(ctx);
        heartBeatManager.onStartIMManager(ctx);
        messageMgr.onStartIMManager(ctx);
        sessionMgr.onStartIMManager(ctx);
        unReadMsgMgr.onStartIMManager(ctx);
        contactMgr.onStartIMManager(ctx);
        groupMgr.onStartIMManager(ctx);
        notificationMgr.onStartIMManager(ctx);
    }

    /**
     * Loads what a chat needs after each login.
     */
    public void onEventBackgroundThread(LoginEvent event) {
        switch (event) {
            case LOGIN_OK:
            case LOCAL_LOGIN_MSG_SERVICE:
                contactMgr.onLoginOk();
                sessionMgr.onLoginOk();
                unReadMsgMgr.onLoginOk();
                break;
            default:
                break;
        }
    }

    public IMLoginManager getLoginManager() {
        return loginMgr;
    }

    public IMSocketManager getSocketMgr() {
        return socketMgr;
    }

    public IMMessageManager getMessageManager() {
        return messageMgr;
    }

    public IMSessionManager getSessionManager() {
        return sessionMgr;
    }

    public IMUnreadMsgManager getUnReadMsgManager() {
        return unReadMsgMgr;
    }

    public IMContactManager getContactManager() {
        return contactMgr;
    }

    public IMNotificationManager getNotificationManager() {
        return notificationMgr;
    }

    public DBInterface getDbInterface() {
        return DBInterface.instance();
    }
}
