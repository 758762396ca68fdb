/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2;

import android.content.Context;
import android.util.Log;

/** Process-wide SDK setup. */
public class V2TXLivePremier {
    private static Context sAppContext;

    private V2TXLivePremier() {
    }

    /**
     * Keeps the application context for pushers and players created later. The stand-in needs no
     * licence and loads no native library.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.i("V2TXLivePremier", "LiteAV stand-in ready: no native library, no media");
    }
}
