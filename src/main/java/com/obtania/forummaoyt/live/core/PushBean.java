/*
 * Launch parameters for a push, Serializable so startPush can put them in the intent and the push
 * activity can read them back. isValid needs a non-empty serverUrl and key, title fills the
 * header, and a requestCode above zero launches for result.
 */
package com.obtania.forummaoyt.live.core;

import java.io.Serializable;

/**
 * 推流参数
 */
public class PushBean implements Serializable {
    public String title         = "";
    public String nickname      = "";
    public String imageUrl      = "";
    public int    requestCode   = 0;
    public String serverUrl;            // push url    rtmp://127.0.0.1...
    public final String key;            // 通道 key
    public Class<? extends AbsVPushActivity> vpushActivityClass;
    public Object tag;

    public PushBean(String url, String key, Class<? extends AbsVPushActivity> vpushActivityClass) {
        this.serverUrl = url;
        this.key  = key;
        this.vpushActivityClass = vpushActivityClass;
    }

    public boolean isValid() {
        return serverUrl != null && serverUrl.length() > 0 &&
               key != null && key.length() > 0;
    }
}
