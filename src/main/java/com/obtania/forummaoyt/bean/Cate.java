package com.obtania.forummaoyt.bean;

/**
 * One inquiry category of the category list, filled by Gson from a "cateList" item. code is the
 * category code sent back as catecode; inquiry_num is shown as text next to the name.
 */
public class Cate {

    private String code;
    private String name;
    private String inquiry_num;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getInquiry_num() {
        return inquiry_num;
    }
}
