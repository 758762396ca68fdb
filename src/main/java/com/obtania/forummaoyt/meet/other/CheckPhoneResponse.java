/*
 * Holds the parsed reply of the phone lookup: a code, a message and a data bean carrying the user
 * id, a VIP flag and a source type.
 */
package com.obtania.forummaoyt.meet.other;

import java.io.Serializable;

public class CheckPhoneResponse implements Serializable {

    public String code = "";
    public String msg = "";
    public CheckPhoneBean data;

    public static class CheckPhoneBean implements Serializable {
        public String uid = "";
        public boolean is_vip = false;
        public String src_type = "";

        public boolean isInvalidSrc() {
            return isLowSrc(src_type);
        }
    }

    /**
     * Case-insensitive match against two source codes; e.g. "MYT" lowers to "myt" and returns
     * true, and null returns false instead of throwing.
     */
    public static boolean isLowSrc(String src) {
        if(src == null) {
            return false;
        }
        src = src.toLowerCase();
        return "myt".equals(src) || "mjy".equals(src);
    }

}
