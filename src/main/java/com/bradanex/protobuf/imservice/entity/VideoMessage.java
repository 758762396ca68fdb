/*
 * Wraps a MessageEntity as the message kind marked with display type 9, and declares a msgData
 * string. parseFromNet and parseFromDB rewrap received or stored entities through a private copy
 * constructor. The two buildForSend overloads create outgoing ones with a fresh local msgId from
 * the public constructor. Neither overload takes msgData, so it changes only through setMsgData.
 * getSendContent turns content into the UTF-8 bytes sent.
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

public class VideoMessage extends MessageEntity implements Serializable {

    /**
     * Holds the empty string unless setMsgData is called; no builder or copy path in this class
     * assigns it.
     */
    public String msgData = "";


    /**
     * Each new outgoing instance draws a locally unique msgId from the shared SequenceNumberMaker
     * instead of inheriting one.
     */
    public VideoMessage() {
        super();
        this.msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    // copy from an existing entity
    private VideoMessage(MessageEntity entity) {
        // Copies the common fields, keeping the source msgId. extraInfo is taken only when
        // non-empty, otherwise it keeps what the superclass constructor left.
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
     * Forces status 3 and display type 9 on the copy, so the result also passes the parseFromDB
     * check.
     */
    public static VideoMessage parseFromNet(MessageEntity entity){
        VideoMessage videomessage = new VideoMessage(entity);
        // 保证是success的
        videomessage.setStatus(3);
        videomessage.setDisplayType(9);
        return videomessage;
    }

    public static VideoMessage parseFromDB(MessageEntity entity){
        // Throws a RuntimeException unless the stored display type is 9.
        if(entity.getDisplayType() != 9) {
            throw new RuntimeException("#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new VideoMessage(entity);
    }

    /**
     * Status starts at 1, and both timestamps share one value in whole seconds, e.g.
     * 1,700,000,000,700 ms gives 1,700,000,000.
     */
    public static VideoMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,int flag){
        VideoMessage redpackageMessage = new VideoMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        redpackageMessage.setFromId(loginUser.getPeerId());
        redpackageMessage.setToId(peerEntity.getPeerId());
        redpackageMessage.setUpdated(now);
        redpackageMessage.setCreated(now);
        redpackageMessage.setDisplayType(9);
        int msgType;
        // A peer of type 2 gives msgType 22; any other peer type gives 6. The eventid overload
        // below repeats this rule.
        if (peerEntity.getType() == 2){
            msgType = 22;
        }else {
            msgType = 6;
        }
        redpackageMessage.setMsgType(msgType);
        redpackageMessage.setStatus(1);
        redpackageMessage.setContent(msgContent);
        redpackageMessage.setFlag(flag);

        // 构造本地的session
        redpackageMessage.buildSessionKey(true);
        return redpackageMessage;
    }

    /**
     * Identical to the overload above except that it also stores eventid.
     */
    public static VideoMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,int eventid,int flag){
        VideoMessage redpackageMessage = new VideoMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        redpackageMessage.setFromId(loginUser.getPeerId());
        redpackageMessage.setToId(peerEntity.getPeerId());
        redpackageMessage.setUpdated(now);
        redpackageMessage.setCreated(now);
        redpackageMessage.setDisplayType(9);
        int msgType;
        if (peerEntity.getType() == 2){
            msgType = 22;
        }else {
            msgType = 6;
        }
        redpackageMessage.setMsgType(msgType);
        redpackageMessage.setStatus(1);
        redpackageMessage.setContent(msgContent);
        redpackageMessage.setEventid(eventid);
        redpackageMessage.setFlag(flag);

        // 构造本地的session
        redpackageMessage.buildSessionKey(true);
        return redpackageMessage;
    }

    @Override
    public String getContent(){
        return  content;
    }

    /**
     * With flag 10000, content is passed through Security's EncryptMsg and read back as a String
     * before UTF-8 encoding. With any other flag the content is encoded unchanged. Null is
     * returned after an UnsupportedEncodingException.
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
