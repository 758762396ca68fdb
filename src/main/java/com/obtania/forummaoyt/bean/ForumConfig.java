package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One shortcut of the home page forum row, from a "fix_forums" item or built by hand.
 * Serializable because the list is cached in ACache.
 */
public class ForumConfig implements Serializable {

    private String fid;
    private String name;
    private String icon;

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
}
