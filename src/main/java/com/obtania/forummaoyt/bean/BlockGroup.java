package com.obtania.forummaoyt.bean;

import java.util.List;

/**
 * A named group of forums for the two-column board picker. Built by hand from {"name", "fid",
 * "forums"}; forums stays null when the group has no "forums" key.
 */
public class BlockGroup {

    private String name;
    private String fid;
    private List<Forum> forums;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public List<Forum> getForums() {
        return forums;
    }

    public void setForums(List<Forum> forums) {
        this.forums = forums;
    }
}
