package com.obtania.forummaoyt.live.net;

import com.obtania.forummaoyt.live.other.LiveProductBean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a product group. Code 200 is success.
 */
public class LiveProductListResponse implements Serializable {
    public int code;
    public String msg;
    public List<LiveProductBean> data;

    public boolean isOK() {
        return 200 == code && data != null;
    }
}
