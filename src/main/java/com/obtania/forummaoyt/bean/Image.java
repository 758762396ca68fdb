package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One picture for ImageBrowseActivity: a remote url, or else a local path. Serializable because a
 * list of them is passed as the "imageinfo" Intent extra. uuid names the saved copy.
 */
public class Image implements Serializable {

    private String url;
    private String path;
    private String uuid;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public String getUuid() {
        return uuid;
    }
}
