/*
 * Wraps a MessageEntity as the message kind marked with display type 6, and adds a msgData string.
 * There are three ways to get one: wrap an entity received from the network, rewrap a stored
 * entity, or build a new outgoing message. The network and database paths share a private copy
 * constructor that reads the common fields from the source entity. The send path uses the public
 * constructor, which draws a fresh local msgId, and then fills in the ids, timestamps, type and
 * content. getSendContent turns content into the UTF-8 bytes that get sent.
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

public class RedpackageMessage extends MessageEntity implements Serializable {

    /**
     * Starts as the empty string and is filled only by buildForSend; the copy constructor does not
     * read it, so parsed instances keep the empty string.
     */
    public String msgData = "";


    public RedpackageMessage() {
        super();
        this.msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    // copy from an existing entity
    private RedpackageMessage(MessageEntity entity) {
        // Copies the source entity field by field, keeping its msgId instead of drawing a new one.
        // extraInfo is taken only when non-empty; otherwise it keeps whatever the superclass
        // constructor left.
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
     * Status is forced to 3 and display type to 6 whatever the source held, so the result also
     * passes the check in parseFromDB.
     */
    public static RedpackageMessage parseFromNet(MessageEntity entity){
        RedpackageMessage redpackagemessage = new RedpackageMessage(entity);
        // 保证是success的
        redpackagemessage.setStatus(3);
        redpackagemessage.setDisplayType(6);
        return redpackagemessage;
    }

    public static RedpackageMessage parseFromDB(MessageEntity entity){
        // Only entities stored with display type 6 are accepted; any other value throws a
        // RuntimeException.
        if(entity.getDisplayType() != 6) {
            throw new RuntimeException("#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new RedpackageMessage(entity);
    }

    /**
     * Status starts at 1, and both timestamps share one value in whole seconds, e.g.
     * 1,700,000,000,123 ms becomes 1,700,000,000. The overload below also sets eventid.
     */
    public static RedpackageMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,String msgData,int flag){
        RedpackageMessage redpackageMessage = new RedpackageMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        redpackageMessage.setFromId(loginUser.getPeerId());
        redpackageMessage.setToId(peerEntity.getPeerId());
        redpackageMessage.setUpdated(now);
        redpackageMessage.setCreated(now);
        redpackageMessage.setDisplayType(6);
        int msgType;
        // A peer of type 2 gives msgType 19; any other peer type gives 3.
        if (peerEntity.getType() == 2){
            msgType = 19;
        }else {
            msgType = 3;
        }
        redpackageMessage.setMsgType(msgType);
        redpackageMessage.setStatus(1);
        redpackageMessage.setContent(msgContent);
        redpackageMessage.setMsgData(msgData);
        redpackageMessage.setFlag(flag);

        // 构造本地的session
        redpackageMessage.buildSessionKey(true);
        return redpackageMessage;
    }

    public static RedpackageMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,String msgData,int eventid,int flag){
        RedpackageMessage redpackageMessage = new RedpackageMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        redpackageMessage.setFromId(loginUser.getPeerId());
        redpackageMessage.setToId(peerEntity.getPeerId());
        redpackageMessage.setUpdated(now);
        redpackageMessage.setCreated(now);
        redpackageMessage.setDisplayType(6);
        int msgType;
        if (peerEntity.getType() == 2){
            msgType = 19;
        }else {
            msgType = 3;
        }
        redpackageMessage.setMsgType(msgType);
        redpackageMessage.setStatus(1);
        redpackageMessage.setContent(msgContent);
        redpackageMessage.setMsgData(msgData);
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
     * With flag 10000, content goes through Security's EncryptMsg first, and those bytes are read
     * back as a String in the default charset. Any other flag sends content unchanged. On
     * UnsupportedEncodingException the trace is printed and null is returned.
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
