/*
 * Declares a message transport: it is initialised with a context, URL and role, connects, sends
 * messages with an optional result callback, and shuts down with a reason. It also accepts
 * incoming messages and takes a state listener and a message handler.
 */
package com.obtania.forummaoyt.meet.janus.message;

import android.content.Context;

public interface IMessageDispatcher {
    void send(Message message);

    void send(Message message, ISendCallback callback);

    void doConnection();

    void onReceiver(Message message);

    void init(Context context, String url, int role);

    void shutdown(String reason);

    void setOnStateChangeListener(IMessageDispatcherStateChangeListener listener);

    interface ISendCallback {
        void onSendResult(boolean res, Message message);
    }

    void setMessageHandler(IMessageHandler handler);

    void printe(String msg);
}
