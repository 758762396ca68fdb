/*
 * Public mutable fields bundle a MessageEntity list with session key, peer, paging and counter
 * values.
 */
package com.bradanex.protobuf.imservice.event;

import com.bradanex.protobuf.DB.entity.MessageEntity;

import java.util.List;

public class RefreshHistoryMsgEvent {
    /**
     * Starts null, as does sessionKey; every int field starts at zero.
     */
    public List<MessageEntity> listMsg;
    public int pullTimes; // pull times
    public int flag;
    public int eventId;
    public String sessionKey; //sessionKey
    public int lastMsgId;
    public int count;
    public int peerId;
    public int peerType;

}
