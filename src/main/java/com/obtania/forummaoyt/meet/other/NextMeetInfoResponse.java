/*
 * Holds the next-meeting reply: status code, message and meeting time.
 */
package com.obtania.forummaoyt.meet.other;

import java.io.Serializable;

public class NextMeetInfoResponse implements Serializable {
    public String code = "";
    public String msg = "";
    public String meeting_time = "";
}
