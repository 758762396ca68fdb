package com.obtania.forummaoyt.bean;

import java.util.List;

/**
 * One province with its cities, built by hand from {"code", "name", "level", "pcode", "list"}.
 * cityList stays null when the province has no "list" key.
 */
public class Province {

    private String code;
    private String name;
    private String level;
    private String pcode;
    private List<City> cityList;

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    public List<City> getCityList() {
        return cityList;
    }

    public void setCityList(List<City> cityList) {
        this.cityList = cityList;
    }
}
