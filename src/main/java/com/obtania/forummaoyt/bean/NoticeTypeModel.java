package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One notice type (code and display name). Serializable because it is passed as the "type" extra
 * and in the "typelist" list.
 */
public class NoticeTypeModel implements Serializable {

    private int type;
    private String name;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
