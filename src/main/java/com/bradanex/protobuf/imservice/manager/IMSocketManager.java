package com.bradanex.protobuf.imservice.manager;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.OriginalDataBean;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.network.MsgServerHandler;
import com.bradanex.protobuf.imservice.network.SocketThread;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.bradanex.protobuf.protobuf.base.DataBuffer;
import com.bradanex.protobuf.protobuf.base.Header;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessageLite;

import org.jboss.netty.buffer.ChannelBuffer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * @desc 消息服务器的连接：地址获取、连接、收发包、请求回调
 * <p>
 * The msg_server address comes from an HTTP GET of SystemConfigSp's LOGINSERVER, answered with
 * JSON {"code":0, "ip":"1.2.3.4", "port":8000, "msfs":"https://..."} (code 0 is success; msfs,
 * the image server, is optional and only fills an empty MSFSSERVER). With
 * setEnableImmediateConnectIM(true) the host given to setIMHost is used instead and no lookup is
 * made. The link itself is made by the SocketCreator when one is set (the meeting screens give
 * one that tunnels IM through a WebSocket proxy), else by a plain TCP SocketThread.
 * <p>
 * A packet is the 16-byte Header (length = 16 + body) followed by the protobuf body. The header's
 * flag carries the app id given to sendRequest (0 without one). An answer carries the seqnum of
 * its request; a packet the server sends on its own carries seqnum 0. An incoming packet whose
 * seqnum has a waiting Packetlistener goes to that listener; the others go to IMPacketDispatcher
 * by service id (1 login, 2 buddy, 3 message, 4 group), sid 7 heartbeats are dropped, and any
 * other packet is posted raw as OriginalDataBean.
 * <p>
 * Nothing reconnects by itself: the screens call reconnectMsg (the meeting screens with their own
 * back-off), and IMLoginManager logs in again once the link is up.
 */
public class IMSocketManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMSocketManager.class);

    private static IMSocketManager inst = new IMSocketManager();

    public static IMSocketManager instance() {
        return inst;
    }

    /** Protocol version written into every header. */
    public static final int PROTOCOL_VERSION = 1;
    /** Service id and command id of the heartbeat, which is never dispatched. */
    private static final int SID_OTHER = 7;
    private static final int CID_HEARTBEAT = 1793;

    private static final int HTTP_TIMEOUT_MS = 10 * 1000;
    /** A connect that reports nothing within this time counts as failed (OkHttp gives up at 30 s). */
    private static final long CONNECT_WATCHDOG_MS = 40 * 1000;
    /** Disconnect reports this soon after closing a link on purpose belong to the closed link. */
    private static final long STALE_DISCONNECT_MS = 2 * 1000;

    private static volatile boolean enableImmediateConnectIM = false;
    private static volatile String immediateHost = "";
    private static volatile int immediatePort = 8000;

    /**
     * Makes the socket for a msg_server address ("ip:port"). It may return null, and then a
     * plain TCP SocketThread is used.
     */
    public interface SocketCreator {
        SocketThread createSocket(String serverAddress);
    }

    /**
     * Posted on EventBus when the address lookup, a connect or a link fails; the screens only
     * report it.
     */
    public static class SocketError {
        public String msg;

        public SocketError() {
        }

        public SocketError(String msg) {
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "SocketError{msg='" + msg + "'}";
        }
    }

    private final Map<Integer, Packetlistener> listenerQueue = new ConcurrentHashMap<>();
    private final ExecutorService lookupExecutor = Executors.newSingleThreadExecutor();
    private ScheduledExecutorService timer;

    private volatile SocketThread msgServerThread;
    private volatile SocketCreator socketCreator;
    private volatile SocketEvent socketStatus = SocketEvent.NONE;
    private volatile String currentAddress = "";
    private volatile long connectStartTime = 0;
    private volatile long deliberateCloseTime = 0;
    private volatile boolean lookingUp = false;
    private volatile int lookupGeneration = 0;

    private IMSocketManager() {
        logger.d("socket#creating IMSocketManager");
    }

    public static void setEnableImmediateConnectIM(boolean enable) {
        enableImmediateConnectIM = enable;
    }

    /**
     * Host and port used instead of the address lookup while immediate connect is on.
     */
    public static void setIMHost(String host, int port) {
        immediateHost = host == null ? "" : host;
        immediatePort = port;
    }

    /**
     * Starts the check of request timeouts; calling it again changes nothing.
     */
    @Override
    public synchronized void doOnStart() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor();
            timer.scheduleWithFixedDelay(this::checkTimeouts, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Drops the link and fails the waiting requests (used on logout).
     */
    @Override
    public void reset() {
        disconnectMsgServer();
        socketStatus = SocketEvent.NONE;
    }

    public void setSocketCreator(SocketCreator creator) {
        this.socketCreator = creator;
    }

    public SocketThread getMsgServerThread() {
        return msgServerThread;
    }

    public SocketEvent getSocketStatus() {
        return socketStatus;
    }

    public boolean isSocketConnect() {
        SocketThread thread = msgServerThread;
        return socketStatus == SocketEvent.CONNECT_MSG_SERVER_SUCCESS && thread != null && !thread.isClose();
    }

    /**
     * Short description of the link for error reports.
     */
    public String getDev() {
        SocketThread thread = msgServerThread;
        return "server: " + currentAddress
                + ", socket: " + (thread == null ? "none" : thread.getClass().getSimpleName())
                + ", status: " + socketStatus
                + ", immediate: " + enableImmediateConnectIM
                + ", loginServer: " + SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER);
    }

    // ------------------------------------------------------------------ sending

    public int sendRequest(GeneratedMessageLite requset, int sid, int cid) {
        return sendRequest(requset, sid, cid, 0, null);
    }

    public int sendRequest(GeneratedMessageLite requset, int sid, int cid, Packetlistener packetlistener) {
        return sendRequest(requset, sid, cid, 0, packetlistener);
    }

    /**
     * Writes header + body. The listener gets the answer carrying the same seqnum, or onTimeout
     * after its timeout, or onFaild when the link is down or drops before the answer.
     *
     * @return the seqnum of the packet, or -1 when it could not be sent
     */
    public int sendRequest(GeneratedMessageLite requset, int sid, int cid, int appId, Packetlistener packetlistener) {
        SocketThread thread = msgServerThread;
        if (requset == null || thread == null || !isSocketConnect()) {
            logger.e("socket#sendRequest, not connected, sid:%d cid:%d", sid, cid);
            if (packetlistener != null) {
                packetlistener.onFaild();
            }
            return -1;
        }
        int seqNo = SequenceNumberMaker.getInstance().make();
        try {
            Header header = new Header();
            header.setLength(Header.HEADER_LENGTH + requset.getSerializedSize());
            header.setVersion(PROTOCOL_VERSION);
            header.setFlag(appId);
            header.setServiceId(sid);
            header.setCommandId(cid);
            header.setSeqnum(seqNo);
            header.setReserved(0);
            if (packetlistener != null) {
                listenerQueue.put(seqNo, packetlistener);
            }
            boolean sent = thread.sendRequest(requset, header);
            if (!sent) {
                logger.e("socket#sendRequest failed, sid:%d cid:%d", sid, cid);
                Packetlistener listener = listenerQueue.remove(seqNo);
                if (listener != null) {
                    listener.onFaild();
                }
                return -1;
            }
            return seqNo;
        } catch (Exception e) {
            logger.e("socket#sendRequest error:%s", e.toString());
            Packetlistener listener = listenerQueue.remove(seqNo);
            if (listener != null) {
                listener.onFaild();
            }
            return -1;
        }
    }

    // ------------------------------------------------------------------ receiving

    /**
     * One whole packet (header + body) from the socket.
     */
    public void packetDispatch(ChannelBuffer channelBuffer) {
        if (channelBuffer == null) {
            return;
        }
        DataBuffer buffer = new DataBuffer(channelBuffer);
        Header header = new Header();
        if (!header.decode(buffer)) {
            logger.e("socket#packetDispatch, short packet:%d bytes", buffer.readableBytes());
            return;
        }
        int bodyLength = Math.min(Math.max(header.getLength() - Header.HEADER_LENGTH, 0), buffer.readableBytes());
        byte[] body = buffer.readBytes(bodyLength);

        IMHeartBeatManager.instance().onPacketReceived();

        int sid = header.getServiceId();
        int cid = header.getCommandId();
        int seqNo = header.getSeqnum();
        logger.d("socket#packetDispatch sid:%d cid:%d seq:%d", sid, cid, seqNo);

        if (seqNo != 0) {
            Packetlistener listener = listenerQueue.remove(seqNo);
            if (listener != null) {
                try {
                    listener.onSuccess(CodedInputStream.newInstance(body));
                } catch (Exception e) {
                    logger.e("socket#listener error, sid:%d cid:%d, %s", sid, cid, e.toString());
                }
                return;
            }
        }

        CodedInputStream oriData = CodedInputStream.newInstance(body);
        switch (sid) {
            case 1:
                IMPacketDispatcher.loginPacketDispatcher(cid, oriData);
                break;
            case 2:
                IMPacketDispatcher.buddyPacketDispatcher(cid, oriData, seqNo);
                break;
            case 3:
                IMPacketDispatcher.msgPacketDispatcher(cid, oriData, seqNo);
                break;
            case 4:
                IMPacketDispatcher.groupPacketDispatcher(cid, oriData);
                break;
            default:
                if (SID_OTHER == sid && CID_HEARTBEAT == cid) {
                    break;
                }
                EventBus.getDefault().post(new OriginalDataBean(sid, cid, oriData));
                break;
        }
    }

    // ------------------------------------------------------------------ connecting

    /**
     * Asks the msg_server address (or takes the immediate host) and connects. Does nothing while
     * connected or while a connect is running.
     */
    public void reqMsgServerAddrsAndConnect() {
        if (isSocketConnect()) {
            logger.d("socket#reqMsgServerAddrsAndConnect, already connected");
            return;
        }
        if (socketStatus == SocketEvent.CONNECTING_MSG_SERVER
                && System.currentTimeMillis() - connectStartTime < CONNECT_WATCHDOG_MS) {
            logger.d("socket#reqMsgServerAddrsAndConnect, connecting");
            return;
        }
        if (lookingUp) {
            logger.d("socket#reqMsgServerAddrsAndConnect, looking up the address");
            return;
        }
        String host = immediateHost;
        int port = immediatePort;
        if (enableImmediateConnectIM && !TextUtils.isEmpty(host) && port > 0) {
            connectMsgServer(host, port);
            return;
        }
        final String loginServer = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER);
        if (TextUtils.isEmpty(loginServer)) {
            logger.e("socket#no LOGINSERVER configured");
            socketStatus = SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED;
            EventBus.getDefault().post(new SocketError("No login server"));
            EventBus.getDefault().post(SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED);
            return;
        }
        final int generation = lookupGeneration;
        lookingUp = true;
        socketStatus = SocketEvent.REQING_MSG_SERVER_ADDRS;
        EventBus.getDefault().post(SocketEvent.REQING_MSG_SERVER_ADDRS);
        lookupExecutor.execute(() -> {
            try {
                JSONObject answer = new JSONObject(httpGet(loginServer));
                int code = answer.optInt("code", -1);
                String ip = answer.optString("ip", "");
                int serverPort = answer.optInt("port", 0);
                if (code != 0 || TextUtils.isEmpty(ip) || serverPort <= 0) {
                    throw new IllegalStateException("bad msg_server answer: " + answer);
                }
                String msfs = answer.optString("msfs", "");
                if (!TextUtils.isEmpty(msfs) && TextUtils.isEmpty(
                        SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.MSFSSERVER))) {
                    SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.MSFSSERVER, msfs);
                }
                synchronized (IMSocketManager.this) {
                    if (generation != lookupGeneration) {
                        return;
                    }
                    lookingUp = false;
                    socketStatus = SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS;
                    EventBus.getDefault().post(SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS);
                    connectMsgServer(ip, serverPort);
                }
            } catch (Exception e) {
                logger.e("socket#msg_server lookup failed: %s", e.toString());
                if (generation != lookupGeneration) {
                    return;
                }
                lookingUp = false;
                socketStatus = SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED;
                EventBus.getDefault().post(new SocketError("Login server error: " + e.getMessage()));
                EventBus.getDefault().post(SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED);
            }
        });
    }

    private static String httpGet(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private synchronized void connectMsgServer(String ip, int port) {
        closeThread();
        currentAddress = ip + ":" + port;
        connectStartTime = System.currentTimeMillis();
        socketStatus = SocketEvent.CONNECTING_MSG_SERVER;
        EventBus.getDefault().post(SocketEvent.CONNECTING_MSG_SERVER);
        logger.i("socket#connecting %s", currentAddress);

        SocketThread thread = null;
        SocketCreator creator = socketCreator;
        if (creator != null) {
            try {
                thread = creator.createSocket(currentAddress);
            } catch (Exception e) {
                logger.e("socket#socket creator failed: %s", e.toString());
            }
        }
        if (thread == null) {
            thread = new SocketThread(ip, port, new MsgServerHandler(currentAddress));
        }
        msgServerThread = thread;
        thread.start();
    }

    /**
     * Drops the current link and connects again (looking the address up again). Refused after a
     * kick-out and before any login was asked.
     */
    public void reconnectMsg() {
        IMLoginManager loginManager = IMLoginManager.instance();
        if (loginManager.isKickout()) {
            logger.e("socket#reconnectMsg refused, kicked out");
            return;
        }
        if (!loginManager.hasIdentity()) {
            logger.e("socket#reconnectMsg refused, no login identity");
            return;
        }
        logger.i("socket#reconnectMsg");
        if (isSocketConnect()) {
            // already up: a login is what may be missing
            loginManager.onMsgServerConnected();
            return;
        }
        if (socketStatus == SocketEvent.CONNECTING_MSG_SERVER
                && System.currentTimeMillis() - connectStartTime >= CONNECT_WATCHDOG_MS) {
            closeThread();
            socketStatus = SocketEvent.CONNECT_MSG_SERVER_FAILED;
        }
        reqMsgServerAddrsAndConnect();
    }

    /**
     * Closes the link on purpose. The screens post nothing themselves: MSG_SERVER_DISCONNECTED is
     * posted here (when there was a link), and their reconnect then makes a fresh login.
     */
    public void disconnectMsgServer() {
        SocketEvent old = socketStatus;
        boolean hadThread;
        synchronized (this) {
            hadThread = msgServerThread != null;
            lookupGeneration++;
            lookingUp = false;
            closeThread();
            socketStatus = SocketEvent.MSG_SERVER_DISCONNECTED;
        }
        failAllListeners();
        IMHeartBeatManager.instance().onMsgServerDisconn();
        IMLoginManager.instance().onMsgServerDisconn();
        logger.i("socket#disconnectMsgServer, was %s", old);
        if (hadThread) {
            EventBus.getDefault().post(SocketEvent.MSG_SERVER_DISCONNECTED);
        }
    }

    private synchronized void closeThread() {
        SocketThread thread = msgServerThread;
        msgServerThread = null;
        if (thread != null) {
            deliberateCloseTime = System.currentTimeMillis();
            try {
                thread.close();
            } catch (Exception e) {
                logger.e("socket#close error: %s", e.toString());
            }
        }
    }

    // ------------------------------------------------------------------ socket callbacks

    /**
     * The link is up (called by MsgServerHandler or MergeJanusAndIM with the address they were
     * made for); IMLoginManager then logs in.
     */
    public void onMsgServerConnected(String type) {
        logger.i("socket#onMsgServerConnected, %s", type);
        if (msgServerThread == null) {
            logger.e("socket#connected report without a socket, ignored");
            return;
        }
        socketStatus = SocketEvent.CONNECT_MSG_SERVER_SUCCESS;
        EventBus.getDefault().post(SocketEvent.CONNECT_MSG_SERVER_SUCCESS);
        IMLoginManager.instance().onMsgServerConnected();
    }

    public void onConnectMsgServerFail() {
        logger.e("socket#onConnectMsgServerFail, %s", currentAddress);
        SocketEvent old = socketStatus;
        if (old == SocketEvent.CONNECT_MSG_SERVER_SUCCESS || old == SocketEvent.CONNECTING_MSG_SERVER) {
            connectFailed();
        }
    }

    /**
     * The link dropped. A report while connecting is a failed connect (the WebSocket tunnel gives
     * both the same way); a report shortly after closing a link on purpose belongs to that link.
     */
    public void onMsgServerDisconn() {
        SocketEvent old = socketStatus;
        logger.e("socket#onMsgServerDisconn, status:%s", old);
        if (old == SocketEvent.CONNECT_MSG_SERVER_SUCCESS) {
            synchronized (this) {
                closeThread();
                socketStatus = SocketEvent.MSG_SERVER_DISCONNECTED;
            }
            failAllListeners();
            IMLoginManager.instance().onMsgServerDisconn();
            EventBus.getDefault().post(new SocketError("Disconnected from " + currentAddress));
            EventBus.getDefault().post(SocketEvent.MSG_SERVER_DISCONNECTED);
        } else if (old == SocketEvent.CONNECTING_MSG_SERVER) {
            if (System.currentTimeMillis() - deliberateCloseTime < STALE_DISCONNECT_MS
                    && System.currentTimeMillis() - connectStartTime < STALE_DISCONNECT_MS) {
                logger.d("socket#disconnect report of the closed socket, ignored");
                return;
            }
            connectFailed();
        }
    }

    private void connectFailed() {
        synchronized (this) {
            closeThread();
            socketStatus = SocketEvent.CONNECT_MSG_SERVER_FAILED;
        }
        failAllListeners();
        IMLoginManager.instance().onMsgServerDisconn();
        EventBus.getDefault().post(new SocketError("Connect failed: " + currentAddress));
        EventBus.getDefault().post(SocketEvent.CONNECT_MSG_SERVER_FAILED);
    }

    // ------------------------------------------------------------------ listeners

    private void checkTimeouts() {
        try {
            long now = System.currentTimeMillis();
            List<Packetlistener> timedOut = new ArrayList<>();
            Iterator<Map.Entry<Integer, Packetlistener>> it = listenerQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Packetlistener> entry = it.next();
                if (entry.getValue().isTimeout(now)) {
                    if (listenerQueue.remove(entry.getKey(), entry.getValue())) {
                        timedOut.add(entry.getValue());
                    }
                }
            }
            for (Packetlistener listener : timedOut) {
                try {
                    listener.onTimeout();
                } catch (Exception e) {
                    logger.e("socket#onTimeout error: %s", e.toString());
                }
            }
            // a connect that never reports
            if (socketStatus == SocketEvent.CONNECTING_MSG_SERVER
                    && now - connectStartTime >= CONNECT_WATCHDOG_MS) {
                logger.e("socket#connect watchdog, %s", currentAddress);
                connectFailed();
            }
        } catch (Exception e) {
            logger.e("socket#checkTimeouts error: %s", e.toString());
        }
    }

    private void failAllListeners() {
        List<Packetlistener> waiting = new ArrayList<>(listenerQueue.values());
        listenerQueue.clear();
        for (Packetlistener listener : waiting) {
            try {
                listener.onFaild();
            } catch (Exception e) {
                logger.e("socket#onFaild error: %s", e.toString());
            }
        }
    }
}
