/*
 * Image URL and caption for one list item; ext_0 and ext_1 carry a product's cid and id strings
 * when ProductBean.convert fills them.
 */
package com.obtania.forummaoyt.ecerapp;

import java.io.Serializable;

public class ImageBean implements Serializable {

    public String url;
    public String desc;
    public ImageBean() {
    }

    public ImageBean(String url) {
        this.url = url;
    }

    public String ext_0;
    public String ext_1;
    public String ext_2;

}
