/*
 * Holds one session's unread state as a plain mutable bean. Setters fill it field by field, and
 * getters hand the values back with no checks or derived values.
 */
package com.bradanex.protobuf.imservice.entity;

/**
 * @desc 一个会话的未读消息
 * sessionKey is "<sessionType>_<peerId>_<appId>"; latestMsgId/latestMsgData/latestMsgType describe
 * the newest unread message (its text as the session list shows it); flag is the app id.
 */
public class UnreadEntity {
    /**
     * Set by the caller; nothing here checks that it matches peerId, sessionType and flag.
     */
    private String sessionKey;
    private int peerId;
    private int sessionType;
    /**
     * Stays 0 until it is set, and nothing here keeps it in step with the latest-message fields.
     */
    private int unReadCnt;
    private int latestMsgId;
    /**
     * Null until it is set.
     */
    private String latestMsgData;
    private int latestMsgType;
    private int eventid;
    private int flag;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getUnReadCnt() {
        return unReadCnt;
    }

    public void setUnReadCnt(int unReadCnt) {
        this.unReadCnt = unReadCnt;
    }

    public int getLatestMsgId() {
        return latestMsgId;
    }

    public void setLatestMsgId(int latestMsgId) {
        this.latestMsgId = latestMsgId;
    }

    public String getLatestMsgData() {
        return latestMsgData;
    }

    public void setLatestMsgData(String latestMsgData) {
        this.latestMsgData = latestMsgData;
    }

    public int getLatestMsgType() {
        return latestMsgType;
    }

    public void setLatestMsgType(int latestMsgType) {
        this.latestMsgType = latestMsgType;
    }

    public int getEventid() {
        return eventid;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        // Prints only the key, count and latest message id; the message text stays out of logs.
        return "UnreadEntity{sessionKey='" + sessionKey + "', unReadCnt=" + unReadCnt
                + ", latestMsgId=" + latestMsgId + "}";
    }
}
