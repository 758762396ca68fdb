package com.obtania.forummaoyt.live.core;

import android.util.Log;

/**
 * Log helper of the push module. Errors are always written, so misuse such as a second start
 * shows up in logcat.
 */
public class L {

    private L() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "[NULL]" : msg);
    }
}
