package com.bradanex.protobuf.imservice.event;

import com.bradanex.protobuf.DB.entity.MessageEntity;

import java.util.List;

/**
 * @desc 消息收发的事件
 * messageEntity is the message concerned (send acks, picture uploads). msgListEventid carries the
 * messages of a history or new-message request, and flag the app id they were asked for, so a
 * chat shows only answers for its own kind of conversation. object carries other data, e.g. the
 * IMMessage.IMAudioVideoCall of VIDEO_NOTICE_SUCESS.
 */
public class MessageEvent {

    private Event event;
    private MessageEntity messageEntity;
    private List<MessageEntity> msgListEventid;
    private int flag;
    public Object object;

    public MessageEvent() {
    }

    public MessageEvent(Event event) {
        this.event = event;
    }

    public MessageEvent(Event event, MessageEntity messageEntity) {
        this.event = event;
        this.messageEntity = messageEntity;
    }

    public MessageEvent(Event event, List<MessageEntity> msgListEventid, int flag) {
        this.event = event;
        this.msgListEventid = msgListEventid;
        this.flag = flag;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public MessageEntity getMessageEntity() {
        return messageEntity;
    }

    public void setMessageEntity(MessageEntity messageEntity) {
        this.messageEntity = messageEntity;
    }

    public List<MessageEntity> getMsgListEventid() {
        return msgListEventid;
    }

    public void setMsgListEventid(List<MessageEntity> msgListEventid) {
        this.msgListEventid = msgListEventid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public enum Event {
        NONE,
        /** 发送成功（服务器已确认） */
        ACK_SEND_MESSAGE_OK,
        ACK_SEND_MESSAGE_FAILURE,
        ACK_SEND_MESSAGE_TIME_OUT,

        /** 图片上传结果 */
        HANDLER_IMAGE_UPLOAD_SUCCESS,
        HANDLER_IMAGE_UPLOAD_FAILD,

        /** 向上翻取到的历史消息（msgListEventid，可能为空） */
        HISTORY_MSG_OBTAIN,
        /** 按事件取到的新消息 */
        GET_NEW_MSG_OBTAIN,
        /** 按事件取新消息：没有新消息 */
        GET_NEW_MSG_OBTAIN_NONE,
        /** 按事件取新消息：需要再取一次 */
        GET_NEW_MSG_OBTAIN_SECEND,

        /** 收到音视频通话信令（object 为 IMAudioVideoCall） */
        VIDEO_NOTICE_SUCESS,
    }
}
