/*
 * Holds one row of the TSESSION2 table as a plain mutable object: a nullable Long id, SELLER and
 * BUYER strings that the table requires, a boolean attachment flag, an int unread count and
 * optional text fields about the buyer and a product. TSession2Dao builds instances from cursor
 * rows through the full constructor or the setters, and reads them through the getters when it
 * binds insert or update statements. The field set and the full constructor's argument order must
 * therefore stay in step with that DAO. No method here checks or changes a value; every setter
 * stores its argument as given.
 */
package com.obtania.forummaoyt;

/**
 * Entity mapped to table "TSESSION2".
 */
public class TSession2 {

    /**
     * Null until the entity is inserted or loaded. A null id lets SQLite choose the key on insert,
     * after which the DAO writes the new row id back here.
     */
    private Long id;
    /** Not-null value. */
    private String SELLER;
    /** Not-null value. */
    private String BUYER;
    private String CONTENT;
    /**
     * Primitive, so it defaults to false and can never be null, matching the NOT NULL column where
     * the DAO stores it as 1 or 0.
     */
    private boolean HASATTACHMENT;
    /**
     * Defaults to 0 and is never null. No range check is made here or in the DAO, so a negative
     * count is stored as given.
     */
    private int UNREADCOUNT;
    private String TIME;
    /**
     * This field and the other optional strings below may stay null; the DAO then leaves their
     * columns NULL instead of binding a value.
     */
    private String BUYER_EMAIL;
    private String BUYER_NAME;
    private String BUYER_COMPANY;
    private String BUYER_COUNTRY;
    private String BUYER_IP;
    private String BUYER_INPAGE;
    private String BUYER_USEDEVICE;
    private String BUYER_PHONE;
    private String PRODUCT_ID;
    private String PRODUCT_NAME;
    private String PRODUCT_PIC_URL;
    private String PRODUCT_H5_URL;

    public TSession2() {
    }

    /**
     * Leaves SELLER and BUYER null, so both must be set before the entity is saved.
     */
    public TSession2(Long id) {
        this.id = id;
    }

    /**
     * The argument order follows column ordinals 0 to 18, the order in which
     * TSession2Dao.readEntity passes cursor values, so adding or moving a field means changing
     * both places.
     */
    public TSession2(Long id, String SELLER, String BUYER, String CONTENT, boolean HASATTACHMENT, int UNREADCOUNT, String TIME, String BUYER_EMAIL, String BUYER_NAME, String BUYER_COMPANY, String BUYER_COUNTRY, String BUYER_IP, String BUYER_INPAGE, String BUYER_USEDEVICE, String BUYER_PHONE, String PRODUCT_ID, String PRODUCT_NAME, String PRODUCT_PIC_URL, String PRODUCT_H5_URL) {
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
        this.BUYER_PHONE = BUYER_PHONE;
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

    /** Not-null value. */
    public String getSELLER() {
        return SELLER;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSELLER(String SELLER) {
        this.SELLER = SELLER;
    }

    /** Not-null value. */
    public String getBUYER() {
        return BUYER;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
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

    public String getBUYER_PHONE() {
        return BUYER_PHONE;
    }

    public void setBUYER_PHONE(String BUYER_PHONE) {
        this.BUYER_PHONE = BUYER_PHONE;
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
