/*
 * Server reply to a cycle-config check: status, time limit, message.
 */
package com.obtania.forummaoyt.live.other;

import java.io.Serializable;

public class LiveCycleConfigResponse implements Serializable {

    public int code;
    public int maxTime = 999;
    public String msg;
}
