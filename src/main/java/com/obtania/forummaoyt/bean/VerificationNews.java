package com.obtania.forummaoyt.bean;

/**
 * One friend request: the requesting user, its status and the note sent with it.
 */
public class VerificationNews {

    private String fuid;
    private String status;
    private String note;

    public String getFuid() {
        return fuid;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }
}
