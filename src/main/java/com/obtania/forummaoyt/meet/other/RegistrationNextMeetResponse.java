package com.obtania.forummaoyt.meet.other;

import java.io.Serializable;

/**
 * Carries only the status code and message, with no payload fields.
 */
public class RegistrationNextMeetResponse implements Serializable {

    public String code = "";
    public String msg = "";

}
