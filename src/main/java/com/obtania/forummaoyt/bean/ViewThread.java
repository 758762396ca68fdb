/*
 * Holds one post of a thread as plain text fields, each with a getter and setter. No method reads,
 * converts or checks another field, so turning dateline, position or the ids into numbers, and
 * choosing between message and orinalString, is left to the code that reads it.
 */
package com.obtania.forummaoyt.bean;

/**
 * One post of a thread. orinalString keeps the raw message; message and yingyong (the quoted part)
 * are only set for posts without a quote block. All values are kept as text.
 */
public class ViewThread {

    private String tid;
    private String pid;
    private String fid;
    private String author;
    private String authorid;
    private String dateline;
    /**
     * Kept as text, so posts sorted on it directly compare as strings ("10" comes before "9");
     * parse it before ordering posts.
     */
    private String position;
    private String member_icon;
    /**
     * Null for a post with a quote block, so a reader that shows it needs orinalString as the
     * fallback.
     */
    private String message;
    private String orinalString;
    private String yingyong;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorid() {
        return authorid;
    }

    public void setAuthorid(String authorid) {
        this.authorid = authorid;
    }

    public String getDateline() {
        return dateline;
    }

    public void setDateline(String dateline) {
        this.dateline = dateline;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getMember_icon() {
        return member_icon;
    }

    public void setMember_icon(String member_icon) {
        this.member_icon = member_icon;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrinalString() {
        return orinalString;
    }

    public void setOrinalString(String orinalString) {
        this.orinalString = orinalString;
    }

    public String getYingyong() {
        return yingyong;
    }

    public void setYingyong(String yingyong) {
        this.yingyong = yingyong;
    }
}
