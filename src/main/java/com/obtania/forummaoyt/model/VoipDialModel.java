/*
 * Serializable holder for one dial record: a device code, call time, target and call identifier,
 * plus a duration as an int. Each field has a plain getter and setter with no checks, so null
 * strings and any int value are stored unchanged.
 */
package com.obtania.forummaoyt.model;

import java.io.Serializable;

public class VoipDialModel implements Serializable {
    private int device;
    private String calltime;
    private int callduration;
    private String to;
    private String callsid;

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public String getCalltime() {
        return calltime;
    }

    public void setCalltime(String p_callTime) {
        this.calltime = p_callTime;
    }

    public int getCallduration() {
        return callduration;
    }

    public void setCallduration(int p_callDuration) {
        this.callduration = p_callDuration;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String p_to) {
        this.to = p_to;
    }

    public String getCallsid() {
        return callsid;
    }

    public void setCallsid(String p_callSid) {
        this.callsid = p_callSid;
    }

}
