/*
 * Holds one row of the TMESSAGE2 table as a mutable object whose fields match the table's columns
 * one to one. TMessage2Dao reads it through the getters when writing a row, and fills it through
 * the full constructor or the setters when reading one. SELLER and BUYER must be set before
 * saving, because the table declares them NOT NULL and the DAO binds them without a null check.
 * TYPE and IM_CONTENT_TYPE are primitives, so they default to 0 and can never be null. The
 * remaining fields may stay null and are then stored as NULL.
 */
package com.obtania.forummaoyt;

/**
 * Entity mapped to table "TMESSAGE2".
 */
public class TMessage2 {

    /**
     * A null id means the row has no key yet. After an insert, TMessage2Dao.updateKeyAfterInsert
     * writes the new row id back here.
     */
    private Long id;
    /** Not-null value. */
    private String SELLER;
    /** Not-null value. */
    private String BUYER;
    /**
     * Primitive int, so a value never set is saved as 0, which satisfies the NOT NULL column.
     */
    private int TYPE;
    private String IM_CONTENT;
    private int IM_CONTENT_TYPE;
    private String TIME;
    private String FILE_URL;
    private String FILE_PATH;
    /**
     * Boxed Long rather than long, so "no size" stays null and is stored as NULL instead of 0.
     */
    private Long FILE_SIZE;
    private String FILE_EXT;

    public TMessage2() {
    }

    /**
     * Leaves SELLER and BUYER null, so both must be set before this object is inserted or updated.
     */
    public TMessage2(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the column order, which readEntity relies on when passing cursor values
     * positionally.
     */
    public TMessage2(Long id, String SELLER, String BUYER, int TYPE, String IM_CONTENT, int IM_CONTENT_TYPE, String TIME, String FILE_URL, String FILE_PATH, Long FILE_SIZE, String FILE_EXT) {
        this.id = id;
        this.SELLER = SELLER;
        this.BUYER = BUYER;
        this.TYPE = TYPE;
        this.IM_CONTENT = IM_CONTENT;
        this.IM_CONTENT_TYPE = IM_CONTENT_TYPE;
        this.TIME = TIME;
        this.FILE_URL = FILE_URL;
        this.FILE_PATH = FILE_PATH;
        this.FILE_SIZE = FILE_SIZE;
        this.FILE_EXT = FILE_EXT;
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

    public int getTYPE() {
        return TYPE;
    }

    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    public String getIM_CONTENT() {
        return IM_CONTENT;
    }

    public void setIM_CONTENT(String IM_CONTENT) {
        this.IM_CONTENT = IM_CONTENT;
    }

    public int getIM_CONTENT_TYPE() {
        return IM_CONTENT_TYPE;
    }

    public void setIM_CONTENT_TYPE(int IM_CONTENT_TYPE) {
        this.IM_CONTENT_TYPE = IM_CONTENT_TYPE;
    }

    public String getTIME() {
        return TIME;
    }

    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

    public String getFILE_URL() {
        return FILE_URL;
    }

    public void setFILE_URL(String FILE_URL) {
        this.FILE_URL = FILE_URL;
    }

    public String getFILE_PATH() {
        return FILE_PATH;
    }

    public void setFILE_PATH(String FILE_PATH) {
        this.FILE_PATH = FILE_PATH;
    }

    public Long getFILE_SIZE() {
        return FILE_SIZE;
    }

    public void setFILE_SIZE(Long FILE_SIZE) {
        this.FILE_SIZE = FILE_SIZE;
    }

    public String getFILE_EXT() {
        return FILE_EXT;
    }

    public void setFILE_EXT(String FILE_EXT) {
        this.FILE_EXT = FILE_EXT;
    }

}
