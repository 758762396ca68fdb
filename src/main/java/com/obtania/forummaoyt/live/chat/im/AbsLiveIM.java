package com.obtania.forummaoyt.live.chat.im;

/**
 * Keeps the callback and the connection state; subclasses do the transport and report through
 * the on* methods, which forward to the callback.
 */
public abstract class AbsLiveIM implements ILiveIM {
    private ILiveIMCallback mCallback;
    private volatile boolean connected = false;

    public AbsLiveIM() {
        init();
    }

    /**
     * Called once from the constructor, before subclass fields are initialised.
     */
    protected abstract void init();

    @Override
    public void setLiveMessageCallback(ILiveIMCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    protected void onConnecting() {
        connected = false;
        ILiveIMCallback callback = mCallback;
        if (callback != null) {
            callback.onConnecting();
        }
    }

    protected void onConnected() {
        connected = true;
        ILiveIMCallback callback = mCallback;
        if (callback != null) {
            callback.onConnected();
        }
    }

    protected void onDisconnect(String reason) {
        connected = false;
        ILiveIMCallback callback = mCallback;
        if (callback != null) {
            callback.onDisconnect(reason);
        }
    }

    protected void onReceive(IMResponse response) {
        ILiveIMCallback callback = mCallback;
        if (callback != null && response != null) {
            callback.onReceive(response);
        }
    }
}
