/*
 * Receiver whose onReceive fetches the intent's extras when present and does nothing with them, so
 * broadcasts have no effect.
 */
package com.obtania.forummaoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getExtras()!=null)
        {
            intent.getExtras();
        }
    }
}
