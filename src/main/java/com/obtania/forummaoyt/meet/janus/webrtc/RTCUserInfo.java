/*
 * Serializable participant data: a nickname and an integer role, empty and zero by default.
 */
package com.obtania.forummaoyt.meet.janus.webrtc;

import java.io.Serializable;

public class RTCUserInfo implements Serializable {
    public String nickname = "";
    public int role = 0;
}
