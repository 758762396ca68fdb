package com.obtania.forummaoyt.bean;

/**
 * One group chat, filled by Gson from a "groupchat" item or built by hand. ingroup is "1" while
 * the user is a member and "0" after leaving; the object is kept in LocalApplication.groupMap
 * under its gcid.
 */
public class GroupChat {

    private String gcid;
    private String name;
    private String icon;
    private String ingroup;

    public String getGcid() {
        return gcid;
    }

    public void setGcid(String gcid) {
        this.gcid = gcid;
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

    public String getIngroup() {
        return ingroup;
    }

    public void setIngroup(String ingroup) {
        this.ingroup = ingroup;
    }
}
