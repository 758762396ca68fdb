package com.obtania.forummaoyt.model;

/**
 * One inquiry row, filled by Gson, so the field names are the JSON keys. isread is "0" while
 * unread; buyer_reply is nonzero once the buyer has replied.
 */
public class XunpanModel {

    private int id;
    private String topic;
    private String addtime;
    private String isread;
    private int buyer_reply;

    public int getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getIsread() {
        return isread;
    }

    public int getBuyer_reply() {
        return buyer_reply;
    }
}
