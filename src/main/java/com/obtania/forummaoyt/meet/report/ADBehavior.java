/*
 * Inherits the ad_statis command and video fields, adding ad description, type, position and
 * value.
 */
package com.obtania.forummaoyt.meet.report;

public class ADBehavior extends WaitVideoPlayBehavior {
    public String desc = "";
    public int adType = 0;
    public int adPos = 0;
    public int type = 0;
    public int value = 0;

}
