/*
 * Wraps a MessageEntity as the message kind marked with display type 1, with no fields of its own.
 * parseFromNet and parseFromDB rewrap received or stored entities through a private copy
 * constructor that keeps the source msgId. The two buildForSend overloads start from the public
 * constructor's fresh local msgId, then set the ids, timestamps, type and content, with or without
 * an eventId. getSendContent produces the bytes handed on for sending.
 */
package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.mogujie.tt.Security;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 消息实体
*/
public class TextMessage extends MessageEntity implements Serializable {

    public TextMessage() {
        super();
        // 本地唯一Id
        this.msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    // copy from an existing entity
    private TextMessage(MessageEntity entity) {
        // Copies every common field from the source. extraInfo is taken only when non-empty;
        // otherwise it keeps the superclass default.
        this.id = entity.getId();
        this.msgId = entity.getMsgId();
        this.fromId = entity.getFromId();
        this.toId = entity.getToId();
        this.sessionKey = entity.getSessionKey();
        this.content = entity.getContent();
        this.msgType = entity.getMsgType();
        this.displayType = entity.getDisplayType();
        this.status = entity.getStatus();
        this.created = entity.getCreated();
        this.updated = entity.getUpdated();
        this.fromusername = entity.getFromusername();
        this.eventid = entity.getEventid();
        this.flag = entity.getFlag();

        if(!TextUtils.isEmpty(entity.getExtraInfo())){
            this.extraInfo = entity.getExtraInfo();
        }
    }


    /**
     * Status becomes 3 and display type 1, regardless of the source values.
     */
    public static TextMessage parseFromNet(MessageEntity entity){
        TextMessage textMessage = new TextMessage(entity);
        // 保证是success的
        textMessage.setStatus(3);
        textMessage.setDisplayType(1);
        return textMessage;
    }

    public static TextMessage parseFromDB(MessageEntity entity){
        // A stored entity with any display type other than 1 is rejected with a RuntimeException.
        if(entity.getDisplayType() != 1) {
            throw new RuntimeException("#TextMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }
        return new TextMessage(entity);
    }

    /**
     * Status starts at 1 and the GIfEmo flag is set to true. Both timestamps hold whole seconds,
     * e.g. 1,700,000,000,250 ms gives 1,700,000,000.
     */
    public static TextMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,int flag){
        TextMessage msg = new TextMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        msg.setFromId(loginUser.getPeerId());
        msg.setToId(peerEntity.getPeerId());
        msg.setUpdated(now);
        msg.setCreated(now);
        msg.setDisplayType(1);
        msg.setGIfEmo(true);
        // A peer of type 2 gives msgType 17; any other peer type gives 1. The eventId overload
        // below uses the same rule.
        msg.setMsgType(peerEntity.getType()
                == 2?17:
                1);
        msg.setStatus(1);

        msg.setContent(msgContent);
        msg.setFlag(flag);

        // 构造本地的session
        msg.buildSessionKey(true);
        return msg;
    }


    /**
     * Same as the overload above, plus eventId.
     */
    public static TextMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,int eventId,int flag){
        TextMessage msg = new TextMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        msg.setFromId(loginUser.getPeerId());
        msg.setToId(peerEntity.getPeerId());

        msg.setUpdated(now);
        msg.setCreated(now);
        msg.setDisplayType(1);
        msg.setGIfEmo(true);
        msg.setMsgType(peerEntity.getType()
                == 2?17:
                1);
        msg.setStatus(1);

        msg.setContent(msgContent);
        msg.setEventid(eventId);
        msg.setFlag(flag);


        // 构造本地的session
        msg.buildSessionKey(true);
        return msg;
    }

    @Override
    public String getContent(){
        return  content;
    }

    /**
     * Content is encoded as UTF-8. When flag is 10000 it first passes through Security's
     * EncryptMsg and is read back as a String. After an UnsupportedEncodingException the trace is
     * printed and null is returned.
     */
    @Override
    public byte[] getSendContent(){
        try {
            // 处理加密的消息
            String content = 10000 == this.flag ? new String(Security.getInstance().EncryptMsg(this.content)) : this.content;
            byte[] bsContent = content.getBytes("utf-8");

            return bsContent;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

}
