package com.bradanex.protobuf.imservice.support;

/**
 * @desc 序列号生成：包头的seqnum，以及未发送成功前消息的本地唯一Id
 */
public class SequenceNumberMaker {

    /**
     * Local message ids start here; ChatFragment stops loading history at a top message id of
     * 90000000 or more, because such a message has no server id yet.
     */
    private static final int LOCAL_MSG_ID_BASE = 90000000;

    private static SequenceNumberMaker inst = new SequenceNumberMaker();

    private short seqnum = 0;
    private int lastLocalMsgId = 0;

    public static SequenceNumberMaker getInstance() {
        return inst;
    }

    private SequenceNumberMaker() {
    }

    /**
     * Packet sequence number, 1..32767, then again from 1.
     */
    public synchronized short make() {
        if (seqnum >= Short.MAX_VALUE || seqnum < 0) {
            seqnum = 0;
        }
        seqnum++;
        return seqnum;
    }

    /**
     * A message id that is unique on this device and never below 90000000. It follows the clock
     * in seconds (folded into the local range), so ids keep growing after a restart, and it
     * steps by one when several are made in the same second.
     */
    public synchronized int makelocalUniqueMsgId() {
        long span = (long) Integer.MAX_VALUE - LOCAL_MSG_ID_BASE;
        int timeBased = LOCAL_MSG_ID_BASE + (int) ((System.currentTimeMillis() / 1000) % span);
        int next = lastLocalMsgId + 1;
        // next turns negative after Integer.MAX_VALUE; the time based value takes over then
        lastLocalMsgId = Math.max(next, timeBased);
        return lastLocalMsgId;
    }
}
