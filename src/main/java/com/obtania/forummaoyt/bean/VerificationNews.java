package com.obtania.forummaoyt.bean;

/**
 * One friend request: the requesting user, its status and the note sent with it.
 */
public class VerificationNews {

    private String fuid;
    private String status;
    private String note;
    // the requester, under the keys of the other userProfile replies (absent: null)
    private String username;
    private String member_icon;

    public String getFuid() {
        return fuid;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getUsername() {
        return username;
    }

    public String getMember_icon() {
        return member_icon;
    }
}
