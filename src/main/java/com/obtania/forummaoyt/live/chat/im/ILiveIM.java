package com.obtania.forummaoyt.live.chat.im;

/**
 * Connection to the live room server: JSON commands out, replies and broadcasts in.
 */
public interface ILiveIM {

    void setLiveMessageCallback(ILiveIMCallback callback);

    void connect(String url);

    <T> void sendMessage(IMRequest<T> request);

    void release();

    /**
     * True from a successful connect until the connection reports it is lost.
     */
    boolean isConnected();

    interface ILiveIMCallback {
        void onConnected();

        void onConnecting();

        void onDisconnect(String reason);

        /**
         * A reply (cmd 1xxx, same transaction as the request) or a broadcast (cmd 2xxx).
         */
        void onReceive(IMResponse response);
    }
}
