/*
 * Shared fields of each report; cmd names the report kind and is what toString returns.
 */
package com.obtania.forummaoyt.meet.report;

import java.io.Serializable;

public abstract class BaseReportBean implements Serializable {

    public final long appId = 10007L;

    public final String cmd;
    public long userId, roomId, meetId;
    public String userName, roomName, nick = "";

    public BaseReportBean() {
        // getCmd runs during super construction, so it must not read subclass fields.
        cmd = getCmd();
    }

    abstract protected String getCmd();

    @Override
    public String toString() {
        return cmd;
    }

}
