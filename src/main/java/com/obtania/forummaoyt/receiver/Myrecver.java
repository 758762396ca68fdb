/*
 * Reads the boolean extra "hongdian", which defaults to false, and calls xianShi when it is true
 * and xiaoShi otherwise. Both methods are empty in this class.
 */
package com.obtania.forummaoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Myrecver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean b = intent.getBooleanExtra("hongdian", false);
        if (b == true) {
            xianShi();
        } else {
            xiaoShi();
        }
    }

    public void xianShi() {

    }

    public void xiaoShi() {

    }
}
