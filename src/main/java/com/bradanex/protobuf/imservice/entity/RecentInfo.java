/*
 * Flattens a stored session, its optional unread entry and an optional peer user into one row. The
 * constructor copies every value once, and the getters only read them back, since there are no
 * setters. A later change to the session or user is not seen until a new row is built.
 */
package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;

/**
 * @desc 会话列表的一行：会话 + 未读数 + 对方资料
 * Built by IMSessionManager.getRecentListInfo from the stored session, its unread entry and, for
 * a one-to-one session, the peer user. updateTime is in seconds; flag is the app id; top is true
 * for a pinned session; shieldstatus 1 means the session's messages are blocked. nickname, email
 * and country come from the peer user (empty for groups and unknown users).
 */
public class RecentInfo {
    private String sessionKey;
    private int peerId;
    private int sessionType;
    private int latestMsgType;
    private int latestMsgId;
    private String latestMsgData;
    /**
     * Taken from the session's updated time, not from the unread entry.
     */
    private int updateTime;
    private int unReadCnt;
    private boolean top;
    private int flag;
    private int eventid;
    private int shieldstatus;
    private int device;
    /**
     * Starts as an empty string, so a row without a peer user still has a non-null name; email and
     * country follow the same rule.
     */
    private String nickname = "";
    private String email = "";
    private String country = "";

    public RecentInfo(SessionEntity session, UserEntity user, UnreadEntity unread) {
        sessionKey = session.getSessionKey();
        peerId = session.getPeerId();
        sessionType = session.getPeerType();
        latestMsgType = session.getLatestMsgType();
        latestMsgId = session.getLatestMsgId();
        latestMsgData = session.getLatestMsgData();
        updateTime = session.getUpdated();
        flag = session.getFlag();
        eventid = session.getEventid();
        device = session.getDevice();
        // A null or 0 topping time means not pinned, and any other value means pinned; for
        // example, 5 gives top true.
        top = session.getToppingtime() != null && session.getToppingtime() != 0;
        // A missing shield status is read as 0, that is, not blocked.
        shieldstatus = session.getShieldstatus() == null ? 0 : session.getShieldstatus();
        // Without an unread entry, unReadCnt keeps its default of 0.
        if (unread != null) {
            unReadCnt = unread.getUnReadCnt();
        }
        // Without a user, nickname, email and country stay empty strings; with one, null values
        // are also turned into empty strings, so these getters never return null.
        if (user != null) {
            // The main name wins when it is non-empty; otherwise the real name is used, and a null
            // real name becomes an empty string.
            nickname = !TextUtils.isEmpty(user.getMainName()) ? user.getMainName()
                    : (user.getRealName() == null ? "" : user.getRealName());
            email = user.getEmail() == null ? "" : user.getEmail();
            country = user.getUserAddress() == null ? "" : user.getUserAddress();
        }
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getPeerId() {
        return peerId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public int getLatestMsgType() {
        return latestMsgType;
    }

    public int getLatestMsgId() {
        return latestMsgId;
    }

    public String getLatestMsgData() {
        return latestMsgData;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public int getUnReadCnt() {
        return unReadCnt;
    }

    public boolean isTop() {
        return top;
    }

    public int getFlag() {
        return flag;
    }

    public int getEventid() {
        return eventid;
    }

    public int getShieldstatus() {
        return shieldstatus;
    }

    public int getDevice() {
        return device;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        // Prints only the key, unread count, pin state and time; peer details and the latest
        // message text are left out.
        return "RecentInfo{sessionKey='" + sessionKey + "', unReadCnt=" + unReadCnt + ", top=" + top
                + ", updateTime=" + updateTime + "}";
    }
}
