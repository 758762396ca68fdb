/*
 * Tells subscribers which unread-count change happened; the event field holds only the kind.
 */
package com.bradanex.protobuf.imservice.event;

/**
 * @desc 未读消息数变化的事件
 */
public class UnreadEvent {

    public Event event;

    /**
     * Leaves event null until it is assigned.
     */
    public UnreadEvent() {
    }

    public UnreadEvent(Event event) {
        this.event = event;
    }

    public enum Event {
        /** 未读消息列表已从服务器取得 */
        UNREAD_MSG_LIST_OK,
        /** 收到一条新的未读消息 */
        UNREAD_MSG_RECEIVED,
        /** 某个会话的未读消息已读 */
        SESSION_READED_UNREAD_MSG,
        /** facebook 会话的未读消息已读 */
        SESSION_READED_UNREAD_FB_MSG,
    }
}
