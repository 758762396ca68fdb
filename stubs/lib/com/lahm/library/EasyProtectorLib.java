/* Stand-in for EasyProtector (com.lahm.library; not served by any registry), written from the app's calls. */
package com.lahm.library;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;

/** Simple root and emulator checks. */
public class EasyProtectorLib {
    /** Receives a short description of the build properties that were checked. */
    public interface EmulatorCheckCallback {
        void onResult(String info);
    }

    /** true when an "su" binary sits in a directory of PATH (or a usual system bin directory). */
    public static boolean checkIsRoot() {
        String path = System.getenv("PATH");
        String dirs = (path == null ? "" : path) + ":/system/bin:/system/xbin:/sbin:/su/bin";
        for (String dir : dirs.split(":")) {
            if (!dir.isEmpty() && new File(dir, "su").exists()) return true;
        }
        return false;
    }

    /** true when the build properties look like an emulator image (generic, sdk, goldfish...). */
    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String product = lower(Build.PRODUCT);
        String hardware = lower(Build.HARDWARE);
        boolean emulator = fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")
                || lower(Build.MANUFACTURER).contains("genymotion")
                || (lower(Build.BRAND).startsWith("generic") && lower(Build.DEVICE).startsWith("generic"))
                || product.contains("sdk") || product.contains("emulator") || product.contains("vbox")
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox");
        if (callback != null) {
            callback.onResult("fingerprint=" + Build.FINGERPRINT + ", model=" + Build.MODEL + ", product="
                    + Build.PRODUCT + ", hardware=" + Build.HARDWARE + ", emulator=" + emulator);
        }
        return emulator;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }
}
