package com.obtania.forummaoyt.bean;

/**
 * One receiver of a sent red envelope, filled by Gson. receive_time is a Unix time in seconds,
 * kept as text.
 */
public class ReceiveHongbao {

    private String receive_avatar;
    private String receive_name;
    private String receive_time;

    public String getReceive_avatar() {
        return receive_avatar;
    }

    public String getReceive_name() {
        return receive_name;
    }

    public String getReceive_time() {
        return receive_time;
    }
}
