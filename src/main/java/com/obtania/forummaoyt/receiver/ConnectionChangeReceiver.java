/*
 * Reacts to each broadcast by reading the mobile and Wi-Fi network info from ConnectivityManager,
 * then calls noConnection when neither is connected and isConnection otherwise. Both hook methods
 * are empty in this class, so the receiver has no visible effect unless they are overridden.
 */
package com.obtania.forummaoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo dataNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//数据网络
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//WIFI网络
        // A null mobile entry counts as disconnected.
        if ((dataNetInfo == null || !dataNetInfo.isConnected()) && (!wifiNetInfo.isConnected())) {
            noConnection();
        } else {
            isConnection();
        }
    }
    public void   isConnection(){
    }
    public void   noConnection(){
    }
}
