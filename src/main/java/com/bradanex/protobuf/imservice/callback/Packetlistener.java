package com.bradanex.protobuf.imservice.callback;

/**
 * @desc 请求的回调：成功（响应为CodedInputStream）、失败、超时
 */
public abstract class Packetlistener {

    /** Timeout used when the caller gives none, in ms. */
    public static final long DEFAULT_TIMEOUT = 10 * 1000;

    private final long createTime;
    private final long timeOut;

    public Packetlistener() {
        this(DEFAULT_TIMEOUT);
    }

    /**
     * @param timeOut time in ms after which the request counts as timed out
     */
    public Packetlistener(long timeOut) {
        this.createTime = System.currentTimeMillis();
        this.timeOut = timeOut;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getTimeOut() {
        return timeOut;
    }

    /**
     * True once more than the timeout has passed since the listener was made.
     */
    public boolean isTimeout(long now) {
        return now - createTime > timeOut;
    }

    /**
     * @param response the body of the answer as a com.google.protobuf.CodedInputStream
     */
    public abstract void onSuccess(Object response);

    public abstract void onFaild();

    public abstract void onTimeout();
}
