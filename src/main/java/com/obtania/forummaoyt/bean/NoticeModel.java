package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One notice. title is not sent by the server: callers fill it with the name of the notice's type
 * before passing the model as the "model" extra, hence Serializable.
 */
public class NoticeModel implements Serializable {

    private int id;
    private int type;
    private String subject;
    private String pubtime;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getPubtime() {
        return pubtime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
