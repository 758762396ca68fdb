package com.obtania.forummaoyt.live.net;

import com.obtania.forummaoyt.live.other.LiveProductGroupBean;

import java.io.Serializable;
import java.util.List;

/**
 * The company and its product groups. Code 200 is success.
 */
public class LiveProductGroupResponse implements Serializable {
    public int code;
    public String msg;
    public Data data;

    /**
     * Also requires the company and the group list, which the product screen reads at once.
     */
    public boolean isOK() {
        return 200 == code && data != null && data.company != null && data.groups != null;
    }

    public static class Data implements Serializable {
        public Company company;
        public List<LiveProductGroupBean> groups;
    }

    public static class Company implements Serializable {
        public String name;
    }
}
