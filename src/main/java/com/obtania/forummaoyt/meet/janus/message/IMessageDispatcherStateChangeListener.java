/*
 * Callbacks for a dispatcher's connection lifecycle: connecting, connected, failed, and
 * disconnected with its cause.
 */
package com.obtania.forummaoyt.meet.janus.message;

public interface IMessageDispatcherStateChangeListener {
    void onConnecting();

    void onConnectSuccess();

    void onConnectFailed();

    void onDisconnected(boolean userClosed, String msg);
}
