package com.obtania.forummaoyt.ecerim.bean;

/**
 * One common phrase of the chat screens. id and type are the IM server's msg_id and type for the
 * phrase (add/modify/delete take them back); the list is stored in the "ECHAT-SET" preferences as
 * {"CommonTerminoloyList":[{"content","id","type"},...]}.
 */
public class CommonTerminoloy {

    private int id;
    private String content;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
