/* Stand-in for the vendor beauty-filter module com.bradanex.beauty (its native code and GL filters cannot load here), written from the app's calls. */
package com.bradanex.beauty.GPUImageUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

/**
 * Whether the beauty filters can run.
 */
public class EcOpenGlUtil {
    private static final int GLES_VERSION_2 = 0x20000;

    private EcOpenGlUtil() {
    }

    /**
     * False: this stand-in has no filter chain to run, so beauty is never offered.
     */
    public static boolean supportBeauty() {
        return false;
    }

    /**
     * True when the device reports OpenGL ES 2.0 or later (the filters' shaders are GLSL ES 1.0).
     */
    public static boolean supportOpenglVersion(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= GLES_VERSION_2;
    }
}
