/*
 * Carries live chat over an OkHttp WebSocket: connect opens the socket and routes its open, close
 * and failure events into the base class's onConnected and onDisconnect. Text frames are parsed as
 * JSON and delivered through onReceive on the main thread. While connected, a ping carrying cmd 1
 * and a random transaction goes out every 15 seconds; the timer starts in onConnected and stops in
 * onDisconnect and release. Outgoing requests are converted to strings and written to the socket
 * as text, and binary frames are ignored.
 */
package com.obtania.forummaoyt.live.chat.im;

import android.util.Log;

import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class WebSocketIM extends AbsLiveIM {
    /**
     * Null before connect and after release; any send made then is dropped.
     */
    private WebSocket mWebSocket;

    private OkHttpClient createWebSocketClient(String serverUrl) {
        return Protocol.getBetterClient(serverUrl)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void connect(String ws_url) {
        printe("---Live socket Server url: " + ws_url);
        onConnecting();

        WebSocketListener webSocketListener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                printe("Web socket open");
                onConnected();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onReceiveString(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {

            }

            @Override
            public void onClosing(WebSocket webSocket, int i, String s) {
                printe("onClosing");
            }

            @Override
            public void onClosed(WebSocket webSocket, int i, String s) {
                printe("onClosed");
                onDisconnect(s);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                String msg = throwable.toString();
                printe("onFailure " + msg);
                String err = "Socket error";
                if (msg != null) {
                    // Maps the failure text to a coarse reason, checking host problems first: an
                    // UnknownHostException gives "Server error", a SocketTimeoutException gives
                    // "Socket read timeout", and anything unmatched keeps "Socket error".
                    if (msg.toLowerCase().contains("failed to connect to") ||
                            msg.contains("UnknownHostException")) err = "Server error";
                    else if (msg.toLowerCase().contains("read timed out") ||
                            msg.contains("SocketTimeoutException") ||
                            msg.contains("SSLProtocolException") ||
                            msg.contains("EOFException")) err = "Socket read timeout";
                }
                onDisconnect(err);
            }
        };

        Request request = new Request.Builder().url(ws_url).build();
        mWebSocket = createWebSocketClient(ws_url).newWebSocket(request, webSocketListener);
    }

    @Override
    public <T> void sendMessage(IMRequest<T> request) {
        sendString(request.convert2String());
    }

    private void onReceiveString(String message) {
        // Null or empty frames are ignored, and a frame that is not valid JSON is logged and
        // dropped.
        if (message != null && message.length() > 0) {
            JSONObject msg = null;
            try {
                msg = new JSONObject(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (msg == null) return;

            // Frames handled inside this class are consumed here and never reach listeners.
            if (handleInternalCmd(msg)) return;

            final IMResponse response = new IMResponse(msg);

            // subscribeOn the main thread runs the subscription there, so onReceive is called on
            // the main thread rather than on OkHttp's reader thread.
            Observable.just("").subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(response1 -> {
                        onReceive(response);
                    }, throwable -> {
                        printe("---Receive switch thread error--- " + throwable.getMessage());
                    });
        }
    }

    private void sendString(String message) {
        // Copying the field once means a release that nulls it between the check and the send
        // cannot cause a null dereference.
        WebSocket webSocket = mWebSocket;
        if (webSocket != null && message != null) webSocket.send(message);
    }

    @Override
    public void release() {
        synchronized (WebSocketIM.class) {
            cancelPingPong();
            if (null != mWebSocket) {
                printe("shutdown: release");
                // Code 1000 is the WebSocket normal-closure status.
                mWebSocket.close(1000, "release");
            }
            mWebSocket = null;
        }
    }

    private void printe(String msg) {
        Log.e("LiveSocketIM", "---" + msg + "---");
    }

    private final Object pingPongLock = new Object();
    private Disposable subscribePingPong;

    @Override
    protected void init() {

    }

    @Override
    public void onConnected() {
        super.onConnected();
        startPingPong();
    }

    @Override
    public void onDisconnect(String msg) {
        super.onDisconnect(msg);
        cancelPingPong();
    }

    private void startPingPong() {
        // Cancelling first keeps a repeated onConnected from leaving two ping timers running; the
        // first ping goes out 15 s after connecting.
        cancelPingPong();
        subscribePingPong = Observable.interval(15, 15, TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(aLong -> {
            sendPing();
        }, throwable -> printe("---Send ping error--- " + throwable.getMessage()));
    }

    private void cancelPingPong() {
        synchronized (pingPongLock) {
            if (null != subscribePingPong) subscribePingPong.dispose();
            subscribePingPong = null;
        }
    }

    private void sendPing() {
        final String ping = "{\"cmd\":1,\"transaction\":\"" + RandomUtils.randomString(10) + "\"}";
        sendString(ping);
    }

    private boolean handleInternalCmd(JSONObject content) {
        // A frame with no cmd reads as 0 and is passed on; only cmd 1001 is consumed.
        return 1001 == content.optInt("cmd", 0);
    }
}
