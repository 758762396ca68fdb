package com.bradanex.protobuf.DB.entity;

import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * @desc 聊天消息（数据库一行）
 * The subclasses in imservice.entity add behaviour per displayType:
 * 1 text, 2 image, 3 audio, 4 mix (text with images), 6 red package, 7 system, 8 rich text (file,
 * product), 9 video. msgType is the protocol type: a one-to-one type (1 text, 2 audio, 3 red
 * package, 4 system, 5 rich text, 6 video) plus 16 in a group (17, 18, ... 22).
 * status: 1 sending, 2 failed, 3 sent or received. Times are seconds since the epoch.
 * flag is the app id (10007 for the forum); with 10000 the content is sent encrypted.
 */
public class MessageEntity implements Serializable {

    /** Row id in the local database; null until stored. */
    protected Long id;
    /** Server message id; locally built messages use ids from 90000000 up until acknowledged. */
    protected int msgId;
    protected int fromId;
    /** Receiving user, or the group for group messages. */
    protected int toId;
    /** "<sessionType>_<peerId>_<appId>", see buildSessionKey. */
    protected String sessionKey;
    protected String content;
    protected int msgType;
    protected int displayType;
    protected int status;
    protected int created;
    protected int updated;
    /** Name of the sender as shown in the chat. */
    protected String fromusername;
    protected int eventid;
    protected int flag;
    /** JSON kept beside the content, e.g. {"atInfos":[...]} for mentions. */
    protected String extraInfo;

    /** Text made only of a GIF emoji; decided on display, not stored. */
    private boolean gIfEmo;

    /**
     * One member addressed privately inside a group (a meeting room); 0 for the whole group. Set
     * by the chat screen before sending, not stored.
     */
    public int realSessionId;

    public MessageEntity() {
    }

    /**
     * 1 one-to-one, 2 group: group message types carry the 16 bit (17..22).
     */
    public int getSessionType() {
        return EntityChangeEngine.getSessionTypeByMsgType(msgType);
    }

    /**
     * Sets and returns the session key from the message's own fields. In a group the peer is the
     * group (toId). One-to-one, the peer is the receiver for a message this device sends
     * (isSend true) and the sender otherwise. E.g. fromId 7, toId 42, msgType 1, flag 10007:
     * isSend true gives "1_42_10007", false gives "1_7_10007"; msgType 17 gives "2_42_10007".
     */
    public String buildSessionKey(boolean isSend) {
        int sessionType = getSessionType();
        int peerId;
        if (sessionType == 2) {
            peerId = toId;
        } else {
            peerId = isSend ? toId : fromId;
        }
        sessionKey = EntityChangeEngine.getSessionKey(peerId, sessionType, flag);
        return sessionKey;
    }

    /**
     * The bytes that go to the server: the content as UTF-8 here; subclasses encrypt or encode.
     */
    public byte[] getSendContent() {
        if (content == null) {
            return new byte[0];
        }
        return content.getBytes(Charset.forName("UTF-8"));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * The stored form of the message; subclasses whose content is structured (image, audio)
     * return their own encoding.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public String getFromusername() {
        return fromusername;
    }

    public void setFromusername(String fromusername) {
        this.fromusername = fromusername;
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

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isGIfEmo() {
        return gIfEmo;
    }

    public void setGIfEmo(boolean gIfEmo) {
        this.gIfEmo = gIfEmo;
    }

    @Override
    public String toString() {
        return "MessageEntity{id=" + id + ", msgId=" + msgId + ", fromId=" + fromId + ", toId=" + toId
                + ", sessionKey=" + sessionKey + ", msgType=" + msgType + ", displayType=" + displayType
                + ", status=" + status + ", created=" + created + ", eventid=" + eventid + ", flag=" + flag + "}";
    }
}
