package com.obtania.forummaoyt.ui.event;

/**
 * EventBus event with an unread inquiry count for one inquiry list (history or my inquiries).
 */
public class XunpanUnreadEvent {

    public enum Event {
        HISTORY_XUNPAN, // 历史询盘
        MY_XUNPAN // 我的询盘
    }

    private final int unread;
    private final Event event;

    public XunpanUnreadEvent(int unread, Event event) {
        this.unread = unread;
        this.event = event;
    }

    public int getUnread() {
        return unread;
    }

    public Event getEvent() {
        return event;
    }
}
