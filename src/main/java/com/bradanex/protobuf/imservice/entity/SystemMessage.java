/*
 * Wraps a MessageEntity as the message kind marked with display type 7, carrying an extra msgData
 * string. parseFromNet and parseFromDB rewrap received or stored entities through a private copy
 * constructor. buildForSend creates an outgoing one with a fresh local msgId. getSendContent
 * produces the UTF-8 bytes sent.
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

public class SystemMessage extends MessageEntity implements Serializable {

    /**
     * Defaults to the empty string; only buildForSend or setMsgData change it, since the copy
     * constructor skips it.
     */
    public String msgData = "";

    public SystemMessage() {
        super();
        this.msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    // copy from an existing entity
    private SystemMessage(MessageEntity entity) {
        // Copies the common fields and keeps the source msgId; extraInfo only when non-empty.
        this.id = entity.getId();
        this.msgId = entity.getMsgId();
        this.fromId = entity.getFromId();
        this.toId = entity.getToId();
        this.content = entity.getContent();
        this.msgType = entity.getMsgType();
        this.sessionKey = entity.getSessionKey();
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
     * Overrides the source status with 3 and the display type with 7.
     */
    public static SystemMessage parseFromNet(MessageEntity entity){
        SystemMessage systemmessage = new SystemMessage(entity);
        // 保证是success的
        systemmessage.setStatus(3);
        systemmessage.setDisplayType(7);
        return systemmessage;
    }

    public static SystemMessage parseFromDB(MessageEntity entity){
        // Accepts only display type 7 and throws a RuntimeException for anything else.
        if(entity.getDisplayType() != 7) {
            throw new RuntimeException("#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new SystemMessage(entity);
    }

    /**
     * msgType is 20 for a peer of type 2, else 4. Status starts at 1, and created and updated get
     * the same second count, e.g. 1,700,000,000,999 ms gives 1,700,000,000.
     */
    public static SystemMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,String msgData,int flag){
        SystemMessage systemMessage = new SystemMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        systemMessage.setFromId(loginUser.getPeerId());
        systemMessage.setToId(peerEntity.getPeerId());
        systemMessage.setUpdated(now);
        systemMessage.setCreated(now);
        systemMessage.setDisplayType(7);
        int msgType;
        if (peerEntity.getType() == 2){
            msgType = 20;
        }else {
            msgType = 4;
        }
        systemMessage.setMsgType(msgType);
        systemMessage.setStatus(1);
        systemMessage.setContent(msgContent);
        systemMessage.setMsgData(msgData);
        systemMessage.setFlag(flag);

        // 构造本地的session
        systemMessage.buildSessionKey(true);
        return systemMessage;
    }

    @Override
    public String getContent(){
        return  content;
    }

    /**
     * Flag 10000 routes content through Security's EncryptMsg before UTF-8 encoding; other flags
     * encode content directly. Null follows an UnsupportedEncodingException.
     */
    @Override
    public byte[]  getSendContent(){
        try {
            String content = 10000 == this.flag ? new String(Security.getInstance().EncryptMsg(this.content)) : this.content;
            return content.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getMsgData() {
        return msgData;
    }

    public void setMsgData(String msgData) {
        this.msgData = msgData;
    }

}
