package com.obtania.forummaoyt.bean;

/**
 * One member of a group chat, filled by Gson from the member list. uid "0" with username "邀请"
 * marks the invite tile, whose icon holds a resource id as text.
 */
public class GroupUser {

    private String uid;
    private String username;
    private String icon;
    private String level;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLevel() {
        return level;
    }
}
