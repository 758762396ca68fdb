/*
 * Report of kind qos carrying per-node timing results plus the chosen best node, protocol and ICE
 * list as strings.
 */
package com.obtania.forummaoyt.meet.report;

import android.os.Build;

import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpeedResultReportBean extends BaseReportBean {

    public final ResultBean info = new ResultBean();

    @Override
    protected String getCmd() {
        return "qos";
    }

    public static class ResultBean implements Serializable {

        public final String sdkInfo = Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.SDK_INT + " 71";

        public final String clientType = "Android", clientVersion = "v2.6.8";

        /**
         * Final list; callers add SpeedBean entries to it.
         */
        public final List<SpeedBean> results = new ArrayList<>();

        public String best = "", proto = "", iceList = "";

    }

    public static class SpeedBean implements Serializable {
        public String ip = "", srflx = "";
        /**
         * -1 is the unset value, and getSpeed treats any negative srflx time as no result.
         */
        public int elapsed_srflx = -1, elapsed_relay = -1;
        public String desc = "";

        public ICEServerChooseUtils.IceNodeBean nodeBean;
        public String Area = "";

        public int weight = 0;

        public int getSpeed() {
            // Adds weight to the srflx time only when it was measured: 120 ms with weight 30 gives
            // 150, while the default -1 gives -1 whatever the weight.
            return elapsed_srflx >= 0 ? (elapsed_srflx + weight) : -1;
        }

        @Override
        public String toString() {
            return "SpeedBean{" +
                    "ip='" + ip + '\'' +
                    ", srflx='" + srflx + '\'' +
                    ", elapsed_srflx=" + elapsed_srflx +
                    ", elapsed_relay=" + elapsed_relay +
                    ", desc='" + desc + '\'' +
                    ", nodeBean=" + nodeBean +
                    '}';
        }
    }
}
