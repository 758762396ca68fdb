package com.bradanex.protobuf.DB.entity;

import java.io.Serializable;

/**
 * @desc 聊天对象（用户或群）的公共部分
 * getType() is the session type of the peer: 1 a user, 2 a group. Chat screens that only know a
 * session key make an anonymous subclass with the type from the key and set the peer id.
 */
public abstract class PeerEntity implements Serializable {

    /** Row id in the local database; null until stored. */
    protected Long id;
    /** User id or group id on the IM server. */
    protected int peerId;
    /** Display name (nickname or group name). */
    protected String mainName;
    /** Avatar address. */
    protected String avatar;
    /** Seconds since the epoch. */
    protected int created;
    protected int updated;

    /**
     * 1 for a user, 2 for a group (IMBaseDefine.SessionType numbers).
     */
    public abstract int getType();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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
}
