package com.bradanex.protobuf.DB.entity;

import java.io.Serializable;

/**
 * @desc 最近会话（数据库一行）
 * One row per session key "<peerType>_<peerId>_<appId>". The latest* fields describe the last
 * message (msgType numbers as in MessageEntity; latestMsgData its text for the list). talkId is
 * the sender of that message. Times are seconds since the epoch.
 * The three settings are boxed because the server may not have sent them: null means unknown.
 * shieldstatus 1 = messages of this session are blocked; pushshieldstatus 1 = no notification;
 * toppingtime non-zero = pinned to the top (the time it was pinned).
 */
public class SessionEntity implements Serializable {

    private Long id;
    private String sessionKey;
    private int peerId;
    /** 1 user, 2 group. */
    private int peerType;
    private int latestMsgType;
    private int latestMsgId;
    private String latestMsgData;
    private int talkId;
    private int created;
    private int updated;
    private int eventid;
    /** App id, the third part of the session key. */
    private int flag;
    /** Device of the last sender: 0 PC, other values mobile. */
    private int device;
    private Integer shieldstatus;
    private Integer pushshieldstatus;
    private Integer toppingtime;

    public SessionEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public int getPeerType() {
        return peerType;
    }

    public void setPeerType(int peerType) {
        this.peerType = peerType;
    }

    public int getLatestMsgType() {
        return latestMsgType;
    }

    public void setLatestMsgType(int latestMsgType) {
        this.latestMsgType = latestMsgType;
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

    public int getTalkId() {
        return talkId;
    }

    public void setTalkId(int talkId) {
        this.talkId = talkId;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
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

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public Integer getShieldstatus() {
        return shieldstatus;
    }

    public void setShieldstatus(Integer shieldstatus) {
        this.shieldstatus = shieldstatus;
    }

    public Integer getPushshieldstatus() {
        return pushshieldstatus;
    }

    public void setPushshieldstatus(Integer pushshieldstatus) {
        this.pushshieldstatus = pushshieldstatus;
    }

    public Integer getToppingtime() {
        return toppingtime;
    }

    public void setToppingtime(Integer toppingtime) {
        this.toppingtime = toppingtime;
    }

    @Override
    public String toString() {
        return "SessionEntity{sessionKey=" + sessionKey + ", latestMsgId=" + latestMsgId
                + ", latestMsgType=" + latestMsgType + ", updated=" + updated + "}";
    }
}
