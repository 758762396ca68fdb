/*
 * Standalone Janus transport over its own OkHttp WebSocket. init only stores the URL, so it has to
 * come before doConnection, which reads that URL to open the socket and reports connection changes
 * to the state listener. Text frames become Message objects passed through onReceiver to the
 * handler; binary frames are ignored. startPingPong sends a keepalive for a session on a Timer
 * every ten seconds. shutdown cancels that timer, closes the socket and clears the handler.
 */
package com.obtania.forummaoyt.meet.janus.impl;

import android.content.Context;
import android.util.Log;

import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcher;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.message.IMessageHandler;
import com.obtania.forummaoyt.meet.janus.message.Message;
import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

import org.json.JSONObject;

public class MessageHandlerWebSocket implements IEcerMessageHandler {
    private String serverUrl;
    private WebSocket mWebSocket;
    /**
     * A single Timer per instance runs the keepalive task; shutdown cancels it and drops the
     * reference.
     */
    private Timer mPingPongTimer = new Timer();
    /**
     * Built once in startPingPong and reused, so every keepalive carries the same session id and
     * transaction.
     */
    private final JSONObject pingPongMessage = new JSONObject();
    private IMessageDispatcherStateChangeListener mDispatcherStateListener;
    private IMessageHandler mMessageHandler;

    @Override
    public void init(Context context, String serverUrl, int serverPort) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void doConnection() {
        // onConnecting is only seen if the listener was set before this call.
        if (mDispatcherStateListener != null) mDispatcherStateListener.onConnecting();

        OkHttpClient client = Protocol.getBetterClient(serverUrl)
                .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    //最关键的一步要设置WebSocket的Sub_Protocol
                    request.addHeader("Sec-WebSocket-Protocol", "janus-protocol");
                    return chain.proceed(request.build());
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // The call returns at once and the handshake runs on OkHttp's threads; results come
        // through the callbacks below.
        mWebSocket = client.newWebSocket(new Request.Builder().url(serverUrl).build(), new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                printe("Web socket open");
                if (mDispatcherStateListener != null) {
                    mDispatcherStateListener.onConnectSuccess();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onReceiver(new Message(text));
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // 不处理
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Only logs here; the listener is told in onClosed.
                printe("onClosing");
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                printe("onClosed");
                if (mDispatcherStateListener != null) mDispatcherStateListener.onDisconnected(true, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                String msg = t.toString();
                printe("onFailure " + msg);
                // Failure text is mapped to "Server error", "Socket read timeout" or "Socket
                // error" in the same way as the merged socket, and only when a listener is set.
                if (mDispatcherStateListener != null) {
                    String error = "Socket error";
                    if (msg != null) {
                        if (msg.toLowerCase().contains("failed to connect to") || msg.contains("UnknownHostException")) {
                            error = "Server error";
                        } else if (msg.toLowerCase().contains("read timed out") || msg.contains("SocketTimeoutException")
                                || msg.contains("SSLProtocolException") || msg.contains("EOFException")) {
                            error = "Socket read timeout";
                        } else {
                            error = "Socket error";
                        }
                    }
                    mDispatcherStateListener.onDisconnected(false, error);
                }
            }
        });
    }

    @Override
    public void startPingPong(long sessionId) {
        try {
            pingPongMessage.putOpt("janus", "keepalive");
            pingPongMessage.putOpt("session_id", sessionId);
            // A fresh 12-character transaction is put into the message on each call, replacing the
            // previous one.
            pingPongMessage.putOpt("transaction", RandomUtils.randomString(12));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first keepalive goes out after 10000 ms and then every 10000 ms on the Timer's
        // thread; send drops it quietly once the socket is gone.
        mPingPongTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                send(new Message(pingPongMessage.toString()));
            }
        }, 10000, 10000);
    }

    @Override
    public void setOnStateChangeListener(IMessageDispatcherStateChangeListener listener) {
        mDispatcherStateListener = listener;
    }

    @Override
    public void setMessageHandler(IMessageHandler messageHandler) {
        mMessageHandler = messageHandler;
    }

    @Override
    public void shutdown(String msg) {
        if (mPingPongTimer != null) {
            mPingPongTimer.cancel();
        }
        mPingPongTimer = null;
        if (mWebSocket != null) {
            printe("shutdown");
            // Close code 1000 is the WebSocket normal-closure code; msg becomes the close reason.
            mWebSocket.close(1000, msg);
        }
        mWebSocket = null;
        // With the handler cleared, onReceiver drops any text frame that still arrives.
        mMessageHandler = null;
    }

    @Override
    public void printe(String msg) {
        Log.e("MessageHandler", "---" + msg + "---");
    }

    @Override
    public void send(Message janusMessage) {
        send(janusMessage, null);
    }

    @Override
    public void send(Message janusMessage, IMessageDispatcher.ISendCallback cb) {
        // Read once into a local so a concurrent shutdown cannot null it between the check and the
        // send.
        WebSocket socket = mWebSocket;
        if (socket == null) {
            if (cb != null) {
                cb.onSendResult(false, janusMessage);
            }
            return;
        }
        Log.w("MessageHandler", "---janus SEND -> " + janusMessage.toString() + "---");
        // res tells only whether OkHttp queued the frame.
        boolean res = socket.send(janusMessage.content);
        if (cb != null) {
            cb.onSendResult(res, janusMessage);
        }
    }

    @Override
    public void onReceiver(Message janusMessage) {
        IMessageHandler handler = mMessageHandler;
        if (handler != null) {
            handler.handleMessage(janusMessage);
        }
    }
}
