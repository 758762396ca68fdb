package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Text with pictures in it, display type 4, e.g. "look[img]http://f.example/a.jpg[/img]here". The
 * chat shows it as its parts in order: text pieces as TextMessage, pictures as ImageMessage (see
 * ImageMessage.IMAGE_MSG_START). The parts share the message's ids, times and sender. getContent()
 * is the whole wire text, which is also what is stored.
 */
public class MixMessage extends MessageEntity implements Serializable {

    private List<MessageEntity> msgList = new ArrayList<>();

    // copy from an existing entity
    private MixMessage(MessageEntity entity) {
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
        if (!TextUtils.isEmpty(entity.getExtraInfo())) {
            this.extraInfo = entity.getExtraInfo();
        }
    }

    /**
     * True when the text holds at least one picture besides other text or further pictures, i.e.
     * it is neither plain text nor a single picture (ImageMessage.isImageContent).
     */
    public static boolean isMixContent(String content) {
        return content != null && content.contains(ImageMessage.IMAGE_MSG_START)
                && !ImageMessage.isImageContent(content);
    }

    public static MixMessage parseFromNet(MessageEntity entity) {
        MixMessage mixMessage = new MixMessage(entity);
        // 保证是success的
        mixMessage.setStatus(3);
        mixMessage.setDisplayType(4);
        mixMessage.splitContent();
        return mixMessage;
    }

    public static MixMessage parseFromDB(MessageEntity entity) {
        if (entity.getDisplayType() != 4) {
            throw new RuntimeException("#MixMessage# parseFromDB,not SHOW_MIX_TEXT");
        }
        MixMessage mixMessage = new MixMessage(entity);
        mixMessage.splitContent();
        return mixMessage;
    }

    /**
     * Cuts the content into text and picture parts; blank text between pictures is dropped. An
     * unclosed mark leaves the rest as text.
     */
    private void splitContent() {
        msgList = new ArrayList<>();
        String text = content == null ? "" : content;
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf(ImageMessage.IMAGE_MSG_START, pos);
            int end = start < 0 ? -1 : text.indexOf(ImageMessage.IMAGE_MSG_END, start + ImageMessage.IMAGE_MSG_START.length());
            if (start < 0 || end < 0) {
                addTextPart(text.substring(pos));
                break;
            }
            addTextPart(text.substring(pos, start));
            end += ImageMessage.IMAGE_MSG_END.length();
            addImagePart(text.substring(start, end));
            pos = end;
        }
    }

    private void addTextPart(String part) {
        if (TextUtils.isEmpty(part) || part.trim().isEmpty()) {
            return;
        }
        MessageEntity entity = partOf(part, 1);
        TextMessage textMessage = TextMessage.parseFromNet(entity);
        textMessage.setStatus(status);
        msgList.add(textMessage);
    }

    private void addImagePart(String part) {
        MessageEntity entity = partOf(part, 2);
        ImageMessage imageMessage = ImageMessage.parseFromNet(entity);
        imageMessage.setStatus(status);
        msgList.add(imageMessage);
    }

    private MessageEntity partOf(String partContent, int partDisplayType) {
        MessageEntity entity = new MessageEntity();
        entity.setId(id);
        entity.setMsgId(msgId);
        entity.setFromId(fromId);
        entity.setToId(toId);
        entity.setSessionKey(sessionKey);
        entity.setContent(partContent);
        entity.setMsgType(msgType);
        entity.setDisplayType(partDisplayType);
        entity.setStatus(status);
        entity.setCreated(created);
        entity.setUpdated(updated);
        entity.setFromusername(fromusername);
        entity.setEventid(eventid);
        entity.setFlag(flag);
        entity.setExtraInfo(extraInfo);
        return entity;
    }

    /**
     * The parts in order, e.g. [TextMessage "look", ImageMessage, TextMessage "here"].
     */
    public List<MessageEntity> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<MessageEntity> msgList) {
        this.msgList = msgList;
    }

    @Override
    public String getContent() {
        return content;
    }
}
