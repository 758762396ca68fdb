/*
 * One chat list row: a message with its sender details, a type fixed at construction and a send
 * state, plus cached display values that ChatListView fills while binding.
 */
package com.obtania.forummaoyt.live.chat;

import android.text.SpannableString;

import java.io.Serializable;

public class ChatMessageBean implements Serializable {
    public static final int TYPE_USER_MSG_RESPONSE = -1;
    public static final int TYPE_USER_MSG_SEND = 0;
    public static final int TYPE_USER_MSG_RECEIVE = 1;
    public static final int TYPE_SYS_MSG = 2;

    public static final int MESSAGE_STATUS_OK = 0;
    public static final int MESSAGE_STATUS_SENDING = 1;
    public static final int MESSAGE_STATUS_ERROR = 2;

    public final int msgType;
    /**
     * ChatListView's load-history row reuses this field for its own loading flag.
     */
    public int sendStatus = MESSAGE_STATUS_OK;
    public String message;

    public int senderRole;
    public int senderUid;
    public int msgId;
    public String sendSerNum;
    public String senderName;
    public String userCountryCode = "";
    public int userCountryIcon = 0;
    /**
     * Styled text built on the first bind and reused after that.
     */
    public SpannableString nameAndMsgHolder;

    public ChatMessageBean(int type) {
        msgType = type;
    }

    public boolean isSendMessage(){
        return TYPE_USER_MSG_SEND == msgType;
    }
}
