/*
 * Report of kind device, carrying a nested block of client details and a free-form diagnosis
 * string.
 */
package com.obtania.forummaoyt.meet.report;

import android.os.Build;

public class DeviceReportBean extends BaseReportBean {

    public final Device info = new Device();
    public String diagnosisInfo = "";

    @Override
    protected String getCmd() {
        return "device";
    }

    public static class Device {
        public final String userAgent = "Android phone";

        /**
         * Built from the brand, model and SDK level of the running device when the report is
         * created.
         */
        public final String sdkInfo = Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.SDK_INT + " 71";

        public String permission = "false";

        public final String clientType = "Android";

        public final String clientVersion = "v2.6.8";

    }
}
