package com.obtania.forummaoyt.bean;

/**
 * One inquiry red envelope of the user. status is "1" unused, "2" used, "3" expired, "4" void;
 * expiry is a Unix time in seconds, kept as text.
 */
public class HongBao {

    private String status;
    private String expiry;
    private String note;

    public String getStatus() {
        return status;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getNote() {
        return note;
    }
}
