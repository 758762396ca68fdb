package com.obtania.forummaoyt.bean;

/**
 * One friend group header: name, member total and how many of them are online. XuanzuActivity
 * keeps the group id in count.
 */
public class FenzuBean {

    private String name;
    private int count;
    private int onlinecount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOnlinecount() {
        return onlinecount;
    }

    public void setOnlinecount(int onlinecount) {
        this.onlinecount = onlinecount;
    }
}
