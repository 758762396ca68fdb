package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One city of a province, filled by Gson from a province's "list" item. Serializable because the
 * city list of the chosen province travels to ModifierCityActivity as an Intent extra.
 */
public class City implements Serializable {

    private String code;
    private String pcode;
    private String name;

    public String getCode() {
        return code;
    }

    public String getPcode() {
        return pcode;
    }

    public String getName() {
        return name;
    }
}
