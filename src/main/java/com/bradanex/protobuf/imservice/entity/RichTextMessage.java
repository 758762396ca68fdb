/*
 * Wraps a MessageEntity as the message kind marked with display type 8, and adds msgData plus
 * local url, path and loadStatus fields. Instances come from parseFromNet and parseFromDB, which
 * share a private copy constructor, or from four buildForSend overloads, which use the public
 * constructor for a fresh local msgId. Two overloads take a FileInfo and record its path when that
 * file exists. The other two take a msgData string instead. getSendContent turns content into the
 * UTF-8 bytes that get sent.
 */
package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.bradanex.protobuf.ui.adapter.album.FileInfo;
import com.mogujie.tt.Security;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class RichTextMessage extends MessageEntity implements Serializable {

    /**
     * Stays empty unless one of the msgData overloads of buildForSend or setMsgData fills it; the
     * copy constructor does not read it.
     */
    public String msgData = "";


    /**
     * Defaults to 0; only the FileInfo builders set it to 1.
     */
    private int loadStatus;
    /**
     * url, path and loadStatus are not copied from a source entity, so parsed instances keep these
     * defaults until the setters run.
     */
    private String url = "";
    private String path = "";

    public RichTextMessage() {
        super();
        this.msgId =  SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    // copy from an existing entity
    private RichTextMessage(MessageEntity entity) {
        // Copies every common field, keeping the source msgId. extraInfo is taken only when
        // non-empty.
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
     * Display type is forced to 8 and status to 3, whatever the source held.
     */
    public static RichTextMessage parseFromNet(MessageEntity entity){
        RichTextMessage richTextMessage = new RichTextMessage(entity);
        // 保证是success的
        richTextMessage.setStatus(3);
        richTextMessage.setDisplayType(8);
        return richTextMessage;
    }

    public static RichTextMessage parseFromDB(MessageEntity entity){
        // Any display type other than 8 makes this throw a RuntimeException instead of rewrapping.
        if(entity.getDisplayType() != 8) {
            throw new RuntimeException("#RichTextMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new RichTextMessage(entity);
    }

    /**
     * Builds from a local file. msgType is 17 for a peer of type 2, else 1, which differs from the
     * eventId overload below (21 or 5). msgData is left empty.
     */
    public static RichTextMessage buildForSend(String msgContent,FileInfo imageItem,UserEntity loginUser,PeerEntity peerEntity,int flag){
        RichTextMessage imageMessage = new RichTextMessage();

        File file = new File(imageItem.getFilePath());
        // Path is recorded only when the file exists on disk. A missing file stores null rather
        // than the default empty string.
        if(file.exists()){
            imageMessage.setPath(imageItem.getFilePath());
        }else{
            imageMessage.setPath(null);
        }

        // Both timestamps use whole seconds since the epoch, e.g. 1,700,000,000,500 ms gives
        // 1,700,000,000.
        int now = (int) (System.currentTimeMillis() / 1000);
        imageMessage.setFromId(loginUser.getPeerId());
        imageMessage.setToId(peerEntity.getPeerId());
        imageMessage.setCreated(now);
        imageMessage.setUpdated(now);
        imageMessage.setDisplayType(8);
        imageMessage.setContent(msgContent);
        int msgType;
        if (peerEntity.getType() == 2){
            msgType = 17;
        }else {
            msgType = 1;
        }
        imageMessage.setMsgType(msgType);
        imageMessage.setStatus(1);
        imageMessage.setLoadStatus(1);
        imageMessage.setFlag(flag);

        // 先构造本地的session
        imageMessage.buildSessionKey(true);
        return imageMessage;
    }

    /**
     * Same as the overload above, but it also stores eventId and picks msgType 21 for a peer of
     * type 2, else 5.
     */
    public static RichTextMessage buildForSend(String msgContent,FileInfo imageItem,UserEntity loginUser,PeerEntity peerEntity,int eventId,int flag){
        RichTextMessage imageMessage = new RichTextMessage();

        File file = new File(imageItem.getFilePath());
        if(file.exists()){
            imageMessage.setPath(imageItem.getFilePath());
        }else{
            imageMessage.setPath(null);
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        imageMessage.setFromId(loginUser.getPeerId());
        imageMessage.setToId(peerEntity.getPeerId());
        imageMessage.setCreated(now);
        imageMessage.setUpdated(now);
        imageMessage.setDisplayType(8);
        imageMessage.setContent(msgContent);
        int msgType;
        if (peerEntity.getType() == 2){
            msgType = 21;
        }else {
            msgType = 5;
        }
        imageMessage.setMsgType(msgType);
        imageMessage.setStatus(1);
        imageMessage.setLoadStatus(1);
        imageMessage.setEventid(eventId);
        imageMessage.setFlag(flag);

        // 先构造本地的session
        imageMessage.buildSessionKey(true);
        return imageMessage;
    }

    /**
     * Builds from a msgData string with no file, so path keeps its default empty string and
     * loadStatus stays 0. msgType is 21 or 5 as in the eventId file overload.
     */
    public static RichTextMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,String msgData,int eventid,int flag){
        RichTextMessage redpackageMessage = new RichTextMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        redpackageMessage.setFromId(loginUser.getPeerId());
        redpackageMessage.setToId(peerEntity.getPeerId());
        redpackageMessage.setUpdated(now);
        redpackageMessage.setCreated(now);
        redpackageMessage.setDisplayType(8);
        int msgType;
        if (peerEntity.getType() == 2){
            msgType = 21;
        }else {
            msgType = 5;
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

    /**
     * Identical to the overload above except that eventid is not set.
     */
    public static RichTextMessage buildForSend(String msgContent,UserEntity loginUser,PeerEntity peerEntity,String msgData,int flag){
        RichTextMessage redpackageMessage = new RichTextMessage();
        int now = (int) (System.currentTimeMillis() / 1000);
        redpackageMessage.setFromId(loginUser.getPeerId());
        redpackageMessage.setToId(peerEntity.getPeerId());
        redpackageMessage.setUpdated(now);
        redpackageMessage.setCreated(now);
        redpackageMessage.setDisplayType(8);
        int msgType;
        if (peerEntity.getType() == 2){
            msgType = 21;
        }else {
            msgType = 5;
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

    @Override
    public String getContent(){
        return  content;
    }

    /**
     * With flag 10000, content is passed through Security's EncryptMsg and read back as a String
     * before UTF-8 encoding; otherwise it is encoded as is. Null is returned after an
     * UnsupportedEncodingException.
     */
    @Override
    public byte[]  getSendContent(){
        try {
            String content = 10000 == this.flag ? new String(Security.getInstance().EncryptMsg(this.content)) : this.content;
            byte[] sendContent = content.getBytes("utf-8");

            return sendContent;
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




    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
