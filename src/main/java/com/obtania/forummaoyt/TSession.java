/*
 * Holds a seller and buyer pair with text content, an attachment flag, an unread count, a time
 * string, and buyer and product details. Each is a plain mutable field with its own getter and
 * setter, and no database or validation work happens here. Its buyer and product fields share
 * names with TMessage columns.
 */
package com.obtania.forummaoyt;

public class TSession {

    /**
     * A boxed Long, so a session can exist with no id. The no-argument constructor leaves it null.
     */
    private Long id;
    private String SELLER;
    private String BUYER;
    private String CONTENT;
    /**
     * With the no-argument or id-only constructor, the primitive fields default to false and 0 and
     * every String field starts null.
     */
    private boolean HASATTACHMENT;
    /**
     * This is an int, unlike TMessage's nullable Integer UNREADCOUNT, so a missing count cannot be
     * told apart from zero.
     */
    private int UNREADCOUNT;
    private String TIME;
    private String BUYER_EMAIL;
    private String BUYER_NAME;
    private String BUYER_COMPANY;
    private String BUYER_COUNTRY;
    private String BUYER_IP;
    private String BUYER_INPAGE;
    private String BUYER_USEDEVICE;
    private String PRODUCT_ID;
    private String PRODUCT_NAME;
    private String PRODUCT_PIC_URL;
    private String PRODUCT_H5_URL;

    public TSession() {
    }

    public TSession(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field declaration order, with id first and PRODUCT_H5_URL last. Callers
     * must keep that order, because most parameters are Strings and a swapped pair still compiles.
     */
    public TSession(Long id, String SELLER, String BUYER, String CONTENT, boolean HASATTACHMENT, int UNREADCOUNT, String TIME, String BUYER_EMAIL, String BUYER_NAME, String BUYER_COMPANY, String BUYER_COUNTRY, String BUYER_IP, String BUYER_INPAGE, String BUYER_USEDEVICE, String PRODUCT_ID, String PRODUCT_NAME, String PRODUCT_PIC_URL, String PRODUCT_H5_URL) {
        this.id = id;
        this.SELLER = SELLER;
        this.BUYER = BUYER;
        this.CONTENT = CONTENT;
        this.HASATTACHMENT = HASATTACHMENT;
        this.UNREADCOUNT = UNREADCOUNT;
        this.TIME = TIME;
        this.BUYER_EMAIL = BUYER_EMAIL;
        this.BUYER_NAME = BUYER_NAME;
        this.BUYER_COMPANY = BUYER_COMPANY;
        this.BUYER_COUNTRY = BUYER_COUNTRY;
        this.BUYER_IP = BUYER_IP;
        this.BUYER_INPAGE = BUYER_INPAGE;
        this.BUYER_USEDEVICE = BUYER_USEDEVICE;
        this.PRODUCT_ID = PRODUCT_ID;
        this.PRODUCT_NAME = PRODUCT_NAME;
        this.PRODUCT_PIC_URL = PRODUCT_PIC_URL;
        this.PRODUCT_H5_URL = PRODUCT_H5_URL;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSELLER() {
        return SELLER;
    }

    public void setSELLER(String SELLER) {
        this.SELLER = SELLER;
    }

    public String getBUYER() {
        return BUYER;
    }

    public void setBUYER(String BUYER) {
        this.BUYER = BUYER;
    }

    public String getCONTENT() {
        return CONTENT;
    }

    public void setCONTENT(String CONTENT) {
        this.CONTENT = CONTENT;
    }

    public boolean getHASATTACHMENT() {
        return HASATTACHMENT;
    }

    public void setHASATTACHMENT(boolean HASATTACHMENT) {
        this.HASATTACHMENT = HASATTACHMENT;
    }

    public int getUNREADCOUNT() {
        return UNREADCOUNT;
    }

    public void setUNREADCOUNT(int UNREADCOUNT) {
        this.UNREADCOUNT = UNREADCOUNT;
    }

    public String getTIME() {
        return TIME;
    }

    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

    public String getBUYER_EMAIL() {
        return BUYER_EMAIL;
    }

    public void setBUYER_EMAIL(String BUYER_EMAIL) {
        this.BUYER_EMAIL = BUYER_EMAIL;
    }

    public String getBUYER_NAME() {
        return BUYER_NAME;
    }

    public void setBUYER_NAME(String BUYER_NAME) {
        this.BUYER_NAME = BUYER_NAME;
    }

    public String getBUYER_COMPANY() {
        return BUYER_COMPANY;
    }

    public void setBUYER_COMPANY(String BUYER_COMPANY) {
        this.BUYER_COMPANY = BUYER_COMPANY;
    }

    public String getBUYER_COUNTRY() {
        return BUYER_COUNTRY;
    }

    public void setBUYER_COUNTRY(String BUYER_COUNTRY) {
        this.BUYER_COUNTRY = BUYER_COUNTRY;
    }

    public String getBUYER_IP() {
        return BUYER_IP;
    }

    public void setBUYER_IP(String BUYER_IP) {
        this.BUYER_IP = BUYER_IP;
    }

    public String getBUYER_INPAGE() {
        return BUYER_INPAGE;
    }

    public void setBUYER_INPAGE(String BUYER_INPAGE) {
        this.BUYER_INPAGE = BUYER_INPAGE;
    }

    public String getBUYER_USEDEVICE() {
        return BUYER_USEDEVICE;
    }

    public void setBUYER_USEDEVICE(String BUYER_USEDEVICE) {
        this.BUYER_USEDEVICE = BUYER_USEDEVICE;
    }

    public String getPRODUCT_ID() {
        return PRODUCT_ID;
    }

    public void setPRODUCT_ID(String PRODUCT_ID) {
        this.PRODUCT_ID = PRODUCT_ID;
    }

    public String getPRODUCT_NAME() {
        return PRODUCT_NAME;
    }

    public void setPRODUCT_NAME(String PRODUCT_NAME) {
        this.PRODUCT_NAME = PRODUCT_NAME;
    }

    public String getPRODUCT_PIC_URL() {
        return PRODUCT_PIC_URL;
    }

    public void setPRODUCT_PIC_URL(String PRODUCT_PIC_URL) {
        this.PRODUCT_PIC_URL = PRODUCT_PIC_URL;
    }

    public String getPRODUCT_H5_URL() {
        return PRODUCT_H5_URL;
    }

    public void setPRODUCT_H5_URL(String PRODUCT_H5_URL) {
        this.PRODUCT_H5_URL = PRODUCT_H5_URL;
    }

}
