/*
 * Carries two protocols over one OkHttp WebSocket. Text frames are treated as Janus messages and
 * passed to a settable message handler. Binary frames are IM packets: they are copied into a Netty
 * ChannelBuffer and handed to the IM socket manager's packet dispatcher. The class extends the IM
 * socket thread so the IM manager can drive it through run, sendRequest and close. The internal
 * listener built by createListener reports connection changes to the IM managers and passes
 * disconnects on to an optional outside listener. shutdown drops the WebSocket, after which both
 * send paths return without sending.
 */
package com.obtania.forummaoyt.meet.janus.impl;

import android.util.Log;

import com.bradanex.protobuf.imservice.manager.IMHeartBeatManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.network.SocketThread;
import com.bradanex.protobuf.protobuf.base.DataBuffer;
import com.bradanex.protobuf.protobuf.base.Header;
import com.google.protobuf.GeneratedMessageLite;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcher;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.message.IMessageHandler;
import com.obtania.forummaoyt.meet.janus.message.Message;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * 为了融合分别创建的两条到服务器的Socket连接
 */
public class MergeJanusAndIM extends SocketThread {
    /**
     * Set once in the constructor and reported to IMSocketManager when the socket opens; the
     * deprecated constructor leaves it empty.
     */
    public final String type;
    private String serverUrl;
    private WebSocket mWebSocket;
    /**
     * Internal listener built in the constructor that receives the raw WebSocket events; the
     * outside listener below only hears about disconnects, relayed through this one.
     */
    private IMessageDispatcherStateChangeListener socketListener;
    private IMessageDispatcherStateChangeListener mDispatcherStateListener;
    private IMessageHandler mMessageHandler;

    @Deprecated
    public MergeJanusAndIM() {
        // This constructor leaves serverUrl, socketListener and the handler unset, so an instance
        // built this way reports no connection events.
        super("", 6999, null);
        this.type = "";
    }

    public MergeJanusAndIM(String url, String type) {
        // The WebSocket opened in doConnect uses only url; the host and port given to the
        // superclass play no part in it.
        super("host", 6999, null);
        this.serverUrl = url;
        this.type = type;
        this.socketListener = createListener();
        // init is overridden below with an empty body, so this call does no channel setup.
        init(null);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public void run() {
        // OkHttp's newWebSocket returns at once and connects on its own threads, so run ends
        // quickly; the result arrives later through the listener callbacks.
        doConnect();
    }

    @Override
    protected void init(SimpleChannelHandler handler) {
    }

    @Override
    public boolean doConnect() {
        if (socketListener != null)
            socketListener.onConnecting();

        // Connect timeout is 30 seconds here, read timeout 10, and every frame and header is
        // logged at BODY level.
        OkHttpClient client = Protocol.getBetterClient(serverUrl)
                .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    //最关键的一步要设置WebSocket的Sub_Protocol
                    request.addHeader("Sec-WebSocket-Protocol", "janus-protocol");
                    return chain.proceed(request.build());
                })
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        printe("---Server url: " + serverUrl);
        // mWebSocket is assigned before the handshake finishes, so isClose already reports false
        // while the connection is still pending.
        mWebSocket = client.newWebSocket(new Request.Builder().url(serverUrl).build(), new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                printe("Web socket open");
                if (socketListener != null)
                    socketListener.onConnectSuccess();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onReceiveJanus(text); // IM也接收消息，但其使用的是后面那个ByteString
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                onReceiveIM(bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                printe("onClosing");
                webSocket.close(code, reason); // answers the server's close, so onClosed follows
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                printe("onClosed");
                // A normal close is reported with byServer true and the server's reason text.
                if (socketListener != null)
                    socketListener.onDisconnected(true, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // The failure text is mapped to one of three labels: for example, an
                // UnknownHostException gives "Server error", a SocketTimeoutException gives
                // "Socket read timeout", and anything unmatched stays "Socket error".
                String msg = t.toString();
                printe("onFailure " + msg);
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
                // Failures are reported with byServer false, which separates them from the orderly
                // close in onClosed.
                if (socketListener != null)
                    socketListener.onDisconnected(false, error);
            }
        });
        return true;
    }

    private IMessageDispatcherStateChangeListener createListener() {
        return new IMessageDispatcherStateChangeListener() {

            @Override
            public void onConnecting() {
                printe("------onConnecting------");
            }

            @Override
            public void onConnectSuccess() {
                printe("------onConnectSuccess------");
                // Tells the IM manager which connection type is now up, using the type fixed at
                // construction.
                IMSocketManager.instance().onMsgServerConnected(MergeJanusAndIM.this.type);
            }

            @Override
            public void onConnectFailed() {
                printe("------onConnectFailed------");
                IMSocketManager.instance().onConnectMsgServerFail();
            }

            @Override
            public void onDisconnected(boolean byServer, String errorMsg) {
                printe("------onDisconnected------ " + byServer + "  " + errorMsg);
                // Both IM managers are told of the loss before the outside listener, whichever
                // path caused it, close or failure.
                IMSocketManager.instance().onMsgServerDisconn();
                IMHeartBeatManager.instance().onMsgServerDisconn();
                if (mDispatcherStateListener != null) {
                    mDispatcherStateListener.onDisconnected(byServer, errorMsg);
                }
            }
        };
    }

    @Override
    public void close() {
        // The IM side's close goes through shutdown, so the socket is closed and the message
        // handler is cleared as well.
        shutdown("Close from IM");
    }

    @Override
    public Channel getChannel() {
        // There is no Netty channel behind this socket, so callers that ask for one get null.
        return null;
    }

    @Override
    public boolean isClose() {
        // Only shutdown clears mWebSocket, so after a close or failure reported by OkHttp this
        // still returns false until shutdown runs.
        return mWebSocket == null;
    }

    public void setOnStateChangeListener(IMessageDispatcherStateChangeListener mDispatcherStateListener) {
        this.mDispatcherStateListener = mDispatcherStateListener;
    }

    public void setMessageHandler(IMessageHandler messageHandler) {
        mMessageHandler = messageHandler;
    }

    public void shutdown(String msg) {
        // The lock is on the class object, so it is shared by every instance; it keeps the check,
        // close and clear steps together.
        synchronized (MergeJanusAndIM.class) {
            if (mWebSocket != null) {
                printe("shutdown: " + msg);
                mWebSocket.close(1000, msg);
            }
            mWebSocket = null;
        }
        // With the handler gone, text frames that arrive during the close are dropped in
        // onReceiveJanus.
        mMessageHandler = null;
    }

    public void send(Message janusMessage) {
        send(janusMessage, null);
    }

    /**
     * After shutdown the message is dropped and cb, when given, is told it was not sent.
     */
    public void send(Message janusMessage, IMessageDispatcher.ISendCallback cb) {
        // The field is read once into a local, so a concurrent shutdown cannot null it between the
        // check and the send.
        WebSocket ws = mWebSocket;
        if (ws == null) {
            if (cb != null) {
                cb.onSendResult(false, janusMessage);
            }
            return;
        }
        Log.w("MessageHandler", "---janus SEND -> " + janusMessage.toString() + "---");
        // res is OkHttp's answer on whether the frame was queued, not proof that it reached the
        // server.
        boolean res = ws.send(janusMessage.content);
        if (cb != null) {
            cb.onSendResult(res, janusMessage);
        }
    }

    @Override
    public boolean sendRequest(GeneratedMessageLite requestMessage, Header header) {
        if (null == mWebSocket) {
            return false;
        }
        int bodySize = requestMessage.getSerializedSize();
        DataBuffer pdu = new DataBuffer(bodySize + 16);
        // The encoded header is written before the serialized protobuf body, so together they form
        // one binary frame.
        pdu.writeDataBuffer(header.encode());
        pdu.writeBytes(requestMessage.toByteArray());
        return send(pdu.array());
    }

    private boolean send(final byte[] data) {
        WebSocket ws = mWebSocket;
        if (ws == null || data == null) {
            return false;
        }
        Log.w("MessageHandler", "---IM SEND -> " + data.length + "---");
        // Returns true once the frame is handed to OkHttp, whatever ws.send itself returns.
        ws.send(ByteString.of(data, 0, data.length));
        return true;
    }

    private void onReceiveJanus(String msg) {
        printe("----------onReceive janus-----------");
        IMessageHandler handler = mMessageHandler;
        if (handler != null) {
            handler.handleMessage(new Message(msg));
        }
    }

    private void onReceiveIM(ByteString string) {
        printe("-----------onReceive IM---------------");
        if (string == null)
            return;
        IMSocketManager manager = IMSocketManager.instance();
        if (manager == null)
            return;
        ByteBuffer bytes = string.asByteBuffer();
        if (bytes == null)
            return;
        // The copy keeps the source byte order. For a 20-byte frame the buffer holds 20 bytes, and
        // setting writerIndex to 20 with readerIndex still at 0 makes all 20 readable for
        // packetDispatch.
        ChannelBuffer buffer = HeapChannelBufferFactory.getInstance(bytes.order()).getBuffer(bytes.limit());
        if (buffer == null)
            return;
        buffer.setBytes(0, bytes);
        buffer.writerIndex(bytes.limit());
        manager.packetDispatch(buffer);
    }

    private void printe(String msg) {
        Log.e("NewImSocket", "---" + msg + "---");
    }

    public static IMSocketManager.SocketCreator createSocketCreator(String serverUrl) {
        // Each call of the returned creator builds a new instance for the given type, or returns
        // null for an empty URL or a null type. Building it connects nothing until run or
        // doConnect is called.
        return type -> {
            if (serverUrl == null || serverUrl.length() <= 0 || type == null)
                return null;
            return new MergeJanusAndIM(serverUrl, type);
        };
    }
}
