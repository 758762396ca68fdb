/*
 * Plain class with an empty onReceive that does not extend BroadcastReceiver.
 */
package com.obtania.forummaoyt.receiver;

import android.content.Context;
import android.content.Intent;

public class HuaweiReceiver {
    public void onReceive(Context context, Intent intent) {
    }

}
