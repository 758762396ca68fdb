package com.obtania.forummaoyt.live.net;

import java.io.Serializable;

/**
 * Room state from the live server. Code 0 comes with room; -1 means the live server has no state
 * for the room yet.
 */
public class LiveRoomInfoResponse implements Serializable {
    public int code;
    public String msg;
    public Room room;

    public static class Room implements Serializable {
        public int room_id;
        /**
         * UC uid of the account whose host session is open in the room, 0 when none is.
         */
        public int host_uid;

        /**
         * True when this account already has a host session open in the room (for example on
         * another device), so a second one cannot join.
         */
        public boolean alreadyHostInRoom(int uid) {
            return uid > 0 && host_uid == uid;
        }
    }
}
