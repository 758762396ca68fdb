package com.obtania.forummaoyt.live.net;

import java.io.Serializable;

/**
 * Answer of the UC (user centre) login. Code 200 is success.
 */
public class LoginUCResponse implements Serializable {
    public int code;
    public String msg;
    public Bean data;

    public boolean isOK() {
        return 200 == code;
    }

    /**
     * The logged-in UC account. It is kept in SharedPreferences as Gson JSON and passed between
     * screens as a Serializable extra, so the field names are the stored form.
     */
    public static class Bean implements Serializable {
        public int uid;
        /**
         * Company id, used to load the company's products.
         */
        public int cid;
        public int room_id;
        /**
         * 1 when the account may host live broadcasts.
         */
        public int live_permission;
        /**
         * Session token sent when joining the live room.
         */
        public String token;

        public boolean isOK() {
            return uid > 0;
        }

        public int getUid() {
            return uid;
        }

        /**
         * The account's own live room; 0 when it has none.
         */
        public int getRoomId() {
            return room_id;
        }

        public boolean hasLivePermission() {
            return 1 == live_permission;
        }
    }
}
