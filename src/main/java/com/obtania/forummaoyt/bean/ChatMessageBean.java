package com.obtania.forummaoyt.bean;

/**
 * One chat message of the forum chat list. Not the live-room bean
 * (live.chat.ChatMessageBean); type selects the row layout.
 */
public class ChatMessageBean {

    private int type;

    public int getType() {
        return type;
    }
}
