package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One selectable user tag. Serializable because the tag list is cached in ACache under "tagList".
 */
public class TagModel implements Serializable {

    private int tagId;
    private String tagName;

    public int getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }
}
