package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One local picture offered for sending: name is its key in the selection, url the local address
 * shown, choose whether it is still ticked. Serializable because lists travel as the "imageLists"
 * extra.
 */
public class ImageModel implements Serializable {

    private String name;
    private String url;
    private boolean choose;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
