/*
 * Carries one thread row as plain strings from the parser to the list adapters and the cache.
 * Every field starts null and stays so until its setter runs, so readers must allow for null.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One thread row of a forum or of the user's own threads/replies, built by hand from the thread
 * JSON. Serializable because the lists are cached in ACache. All values are kept as text.
 */
public class ForumDisplay implements Serializable {

    /**
     * Renaming, removing or retyping any field changes the serialized form, so lists already
     * cached may fail to read back after such a change.
     */
    private String fid;
    private String tid;
    private String subject;
    private String author;
    /**
     * displayorder, attachment, highlight, rate and istoday have setters but no getters here;
     * their values still travel with the object when it is serialized.
     */
    private String displayorder;
    /**
     * Counts are text, so sorting or summing them needs parsing first, which would throw on a null
     * or non-numeric value.
     */
    private String views;
    private String replies;
    private String attachment;
    private String lastpost;
    private String highlight;
    private String rate;
    private String istoday;
    private String message;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDisplayorder(String displayorder) {
        this.displayorder = displayorder;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getLastpost() {
        return lastpost;
    }

    public void setLastpost(String lastpost) {
        this.lastpost = lastpost;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setIstoday(String istoday) {
        this.istoday = istoday;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
