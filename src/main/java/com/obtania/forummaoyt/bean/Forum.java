package com.obtania.forummaoyt.bean;

/**
 * One forum (board) inside a BlockGroup, filled by Gson from a "forums" item; fid is the id
 * sent back when the forum is picked.
 */
public class Forum {

    private String fid;
    private String name;

    public String getFid() {
        return fid;
    }

    public String getName() {
        return name;
    }
}
