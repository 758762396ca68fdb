package com.obtania.forummaoyt.bean;

/**
 * One thread row of a home-page block group, filled by Gson from an "otherBlock" item, so the
 * field names are the JSON keys. Counts are kept as text because they are shown as they come.
 */
public class Block {

    private String tid;
    private String title;
    private String author;
    private String name;
    private String replies;
    private String views;

    public String getTid() {
        return tid;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getName() {
        return name;
    }

    public String getReplies() {
        return replies;
    }

    public String getViews() {
        return views;
    }
}
