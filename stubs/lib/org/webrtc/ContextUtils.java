/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.content.Context;

/**
 * Holds the application context given to PeerConnectionFactory.initialize; null before that.
 */
public class ContextUtils {
    private static volatile Context applicationContext;

    private ContextUtils() {
    }

    static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application context cannot be null for ContextUtils.initialize.");
        }
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
