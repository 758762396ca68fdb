package com.obtania.forummaoyt.meet.other;

import java.io.Serializable;

/**
 * Status code and message of the next-meeting requests; addMeet and notifyMeet also fill url.
 */
public class RegistrationNextMeetResponse implements Serializable {

    public String code = "";
    public String msg = "";
    public String url = "";

}
