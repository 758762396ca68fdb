/*
 * Janus message handler with no connection of its own: it works through a shared MergeJanusAndIM
 * socket. doConnection reports success or failure from whether that socket still holds a
 * WebSocket. The listener and handler are passed straight to the socket, so incoming Janus frames
 * reach the handler from the socket and onReceiver is never needed. Sends and the ten-second
 * keepalive go out as text on the shared socket. shutdown detaches this handler from the socket
 * without closing it.
 */
package com.obtania.forummaoyt.meet.janus.impl;

import android.content.Context;
import android.util.Log;

import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcher;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.message.IMessageHandler;
import com.obtania.forummaoyt.meet.janus.message.Message;
import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 为了融合两条连接创建的空壳，其自己控制的Socket现在是和IM同一个
 */
public class MessageHandlerWithIM implements IEcerMessageHandler {
    /**
     * The socket is shared with IM and not owned here; shutdown only drops this reference.
     */
    private MergeJanusAndIM socketIM;
    private Timer mPingPongTimer = new Timer();
    private final JSONObject pingPongMessage = new JSONObject();
    private IMessageDispatcherStateChangeListener mDispatcherStateListener;

    public MessageHandlerWithIM(MergeJanusAndIM socket) {
        this.socketIM = socket;
    }

    @Override
    public void init(Context context, String serverUrl, int serverPort) {
    }

    @Override
    public void doConnection() {
        // Without a listener there is no one to report to, so nothing happens.
        if (mDispatcherStateListener == null) return;
        mDispatcherStateListener.onConnecting();
        // 连接状态取决于共用的IM Socket
        MergeJanusAndIM socket = socketIM;
        // isClose turns false as soon as the shared socket has a WebSocket, even one still
        // connecting, so success here means only that one exists.
        if (socket != null && !socket.isClose()) {
            mDispatcherStateListener.onConnectSuccess();
        } else {
            mDispatcherStateListener.onDisconnected(true, "IM socket error");
        }
    }

    @Override
    public void startPingPong(long sessionId) {
        try {
            pingPongMessage.putOpt("janus", "keepalive");
            pingPongMessage.putOpt("session_id", sessionId);
            pingPongMessage.putOpt("transaction", RandomUtils.randomString(12));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPingPongTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                send(new Message(pingPongMessage.toString()));
            }
        }, 10000, 10000);
    }

    @Override
    public void setOnStateChangeListener(IMessageDispatcherStateChangeListener listener) {
        this.mDispatcherStateListener = listener;
        // The listener is also installed on the shared socket, so it hears that socket's
        // disconnects.
        if (socketIM != null)
            socketIM.setOnStateChangeListener(listener);
    }

    @Override
    public void setMessageHandler(IMessageHandler messageHandler) {
        if (socketIM != null)
            socketIM.setMessageHandler(messageHandler);
    }

    @Override
    public void shutdown(String msg) {
        if (mPingPongTimer != null) {
            mPingPongTimer.cancel();
        }
        mPingPongTimer = null;
        // These two run before socketIM is nulled because both setters reach the shared socket
        // through that field.
        setMessageHandler(null);
        setOnStateChangeListener(null);
        socketIM = null;
    }

    @Override
    public void printe(String msg) {
        Log.e("MessageHandlerIM", "---" + msg + "---");
    }

    @Override
    public void send(Message janusMessage) {
        send(janusMessage, null);
    }

    @Override
    public void send(Message janusMessage, IMessageDispatcher.ISendCallback cb) {
        MergeJanusAndIM socket = socketIM;
        if (socket == null) {
            if (cb != null) {
                cb.onSendResult(false, janusMessage);
            }
            return;
        }
        // A new Message is built from the content and sent as a text frame on the shared socket,
        // with cb getting its result.
        socket.send(new Message(janusMessage.content), cb);
    }

    @Override
    public void onReceiver(Message janusMessage) {
    }
}
