package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.protobuf.IMServer;
import com.bradanex.protobuf.utils.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * @desc 心跳：登录成功后按间隔发送IMHeartBeat（sid 7 cid 1793）
 * Any packet from the server counts as a sign of life. When nothing has come for three intervals
 * the link is taken as dead and dropped, which reports MSG_SERVER_DISCONNECTED like any other
 * disconnect. The beat stops when the link drops and starts again at the next login.
 */
public class IMHeartBeatManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMHeartBeatManager.class);

    private static IMHeartBeatManager inst = new IMHeartBeatManager();

    public static IMHeartBeatManager instance() {
        return inst;
    }

    private static final int SID_OTHER = 7;
    private static final int CID_HEARTBEAT = 1793;
    /** Missed intervals after which the link counts as dead. */
    private static final int DEAD_AFTER_INTERVALS = 3;
    private static final int DEFAULT_INTERVAL_SECONDS = 4 * 60;

    private static volatile int heartbeatIntervalSeconds = DEFAULT_INTERVAL_SECONDS;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> beatTask;
    private volatile long lastReceiveTime = 0;

    private IMHeartBeatManager() {
    }

    /**
     * Seconds between two beats; values below 1 are ignored. Takes effect at the next start.
     */
    public static void setHeartbeatInterval(int seconds) {
        if (seconds > 0) {
            heartbeatIntervalSeconds = seconds;
        }
    }

    public static int getHeartbeatInterval() {
        return heartbeatIntervalSeconds;
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        stopHeartbeat();
    }

    /**
     * Called by IMLoginManager after each successful login.
     */
    public synchronized void onloginNetSuccess() {
        stopHeartbeat();
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        lastReceiveTime = System.currentTimeMillis();
        int interval = heartbeatIntervalSeconds;
        logger.i("heartbeat#start, interval %ds", interval);
        beatTask = scheduler.scheduleWithFixedDelay(this::beat, interval, interval, TimeUnit.SECONDS);
    }

    public void onMsgServerDisconn() {
        logger.i("heartbeat#onMsgServerDisconn");
        stopHeartbeat();
    }

    /**
     * Any packet received.
     */
    public void onPacketReceived() {
        lastReceiveTime = System.currentTimeMillis();
    }

    private synchronized void stopHeartbeat() {
        if (beatTask != null) {
            beatTask.cancel(false);
            beatTask = null;
        }
    }

    private void beat() {
        try {
            IMSocketManager socketManager = IMSocketManager.instance();
            if (!socketManager.isSocketConnect()) {
                stopHeartbeat();
                return;
            }
            long silentMs = System.currentTimeMillis() - lastReceiveTime;
            if (silentMs > DEAD_AFTER_INTERVALS * heartbeatIntervalSeconds * 1000L) {
                logger.e("heartbeat#nothing received for %d ms, dropping the link", silentMs);
                stopHeartbeat();
                socketManager.onMsgServerDisconn();
                return;
            }
            socketManager.sendRequest(IMServer.IMHeartBeat.newBuilder().build(), SID_OTHER, CID_HEARTBEAT);
        } catch (Exception e) {
            logger.e("heartbeat#beat error: %s", e.toString());
        }
    }
}
