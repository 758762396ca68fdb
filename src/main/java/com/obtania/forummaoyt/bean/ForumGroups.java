package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One forum of a forum group in the older home page. Serializable because the nested lists are
 * cached in ACache. todayposts is shown as text.
 */
public class ForumGroups implements Serializable {

    private String fid;
    private String name;
    private String icon;
    private String todayposts;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTodayposts() {
        return todayposts;
    }

    public void setTodayposts(String todayposts) {
        this.todayposts = todayposts;
    }
}
