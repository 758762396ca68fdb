package com.obtania.forummaoyt.bean;

/**
 * One conversation row of the (unused) vertical chat list. unreadmessagenum is kept as text and
 * parsed by the adapter, so it must hold a number.
 */
public class ChatBean {

    private String sendername;
    private String message;
    private String sendertime;
    private String unreadmessagenum;

    public String getSendername() {
        return sendername;
    }

    public String getMessage() {
        return message;
    }

    public String getSendertime() {
        return sendertime;
    }

    public String getUnreadmessagenum() {
        return unreadmessagenum;
    }
}
