/*
 * Holds the identities and initial flags needed to enter a meeting, passed around as a
 * Serializable.
 */
package com.obtania.forummaoyt.meet.meet;

import java.io.Serializable;

public class StartMeetBean implements Serializable {
    public long userId;
    public long meetId;
    public String nickName;
    public long chatRoomId;
    public long waitRoomId;
    public boolean isCreator = false;
    public boolean currentInWait = true;
    public boolean muteJoin = false;
    public boolean meetIsPaused = false;
}
