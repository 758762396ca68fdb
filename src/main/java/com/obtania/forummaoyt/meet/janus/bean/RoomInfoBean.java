/*
 * Carries room, user and media settings. The constructor defaults to MEMBER_LIMIT members, the
 * codec list vp8,h264,vp9 and a bitrate of 256 * 1000 = 256000, and leaves roomId and meetId at 0.
 */
package com.obtania.forummaoyt.meet.janus.bean;

import java.io.Serializable;

public class RoomInfoBean implements Serializable{
    public long roomId;
    public long meetId;
    public String roomName;
    public String display;
    public boolean isCreator;
    public long userId;
    public static final int MEMBER_LIMIT = 20;
    public int memberLimit;
    public String codec;
    public int bitrate;
    public Object otherInfo;
    public Object otherInfo2;

    public RoomInfoBean(){
        roomName = "";
        display = "";
        isCreator = false;
        userId = 0;
        memberLimit = MEMBER_LIMIT;
        codec = "vp8,h264,vp9";
        bitrate = 256 * 1000;
        otherInfo = null;
        otherInfo2 = null;
    }
}
