package com.obtania.forummaoyt.bean;

/**
 * One country of the history filter grid: the key and numeric value of a "country_infos" entry.
 */
public class ContryModel {

    private String contryName;
    private int contryId;

    public String getContryName() {
        return contryName;
    }

    public void setContryName(String contryName) {
        this.contryName = contryName;
    }

    public int getContryId() {
        return contryId;
    }

    public void setContryId(int contryId) {
        this.contryId = contryId;
    }
}
