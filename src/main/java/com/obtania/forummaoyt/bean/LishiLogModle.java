package com.obtania.forummaoyt.bean;

/**
 * One row of the visitor history list ("webimlist"), filled by Gson, so the field names are the
 * JSON keys. message is the last message of the conversation, in the same shape as the messages of
 * the conversation detail. ismobile and hasattachment are "1" for yes; lasttime has the form
 * "yyyy-MM-dd HH:mm:ss".
 */
public class LishiLogModle {

    private String id;
    private String sendername;
    private String sendermail;
    private String countryname;
    private String lasttime;
    private String ismobile;
    private String hasattachment;
    private LishiDiaelModle.Message message;

    public String getId() {
        return id;
    }

    public String getSendername() {
        return sendername;
    }

    public String getSendermail() {
        return sendermail;
    }

    public String getCountryname() {
        return countryname;
    }

    public String getLasttime() {
        return lasttime;
    }

    public String getIsmobile() {
        return ismobile;
    }

    public String getHasattachment() {
        return hasattachment;
    }

    public LishiDiaelModle.Message getMessage() {
        return message;
    }
}
