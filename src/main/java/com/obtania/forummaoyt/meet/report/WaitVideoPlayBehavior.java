/*
 * Report of kind ad_statis describing video playback, with position kept in whole seconds and
 * sdkInfo built at construction.
 */
package com.obtania.forummaoyt.meet.report;

import android.os.Build;

public class WaitVideoPlayBehavior extends BaseReportBean {

    public String videoId = "0";
    private int pos = 0;
    public int replay = 0;
    public boolean userClose = false;

    public long managerId = 0;
    public String managerNick = "";

    public String sdkInfo;

    public WaitVideoPlayBehavior() {
        sdkInfo = "Android" + Build.VERSION.SDK_INT + "-APP-" + "2.6.8";
    }

    @Override
    protected String getCmd() {
        return "ad_statis";
    }

    /**
     * Clears position, replay count and close flag only; video, manager and sdk fields keep their
     * values.
     */
    public void reset() {
        pos = 0;
        replay = 0;
        userClose = false;
    }

    public void setPos(int msec) {
        // Integer division truncates: 2500 ms stores 2.
        pos = msec / 1000;
    }

    //超过3600秒视为异常值，返回0
    public int getPos() {
        // A stored 3601 seconds reads as 0, while 3600 passes through.
        return pos > 3600 ? 0 : pos;
    }

}
