package com.bradanex.protobuf.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @desc 网络状态
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when some network (Wi-Fi, mobile, ...) is connected. A null context, a missing
     * ConnectivityManager or no active network gives false.
     */
    public static boolean isNetWorkAvalible(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
