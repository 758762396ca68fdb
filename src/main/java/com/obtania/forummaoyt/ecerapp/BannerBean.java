/*
 * Serializable record of one banner's image URL and site URL.
 */
package com.obtania.forummaoyt.ecerapp;

import java.io.Serializable;

public class BannerBean implements Serializable {
    public String imageUrl;
    public String siteUrl;
}
