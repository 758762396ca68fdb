package com.obtania.forummaoyt.meet.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.UUID;

/**
 * App version and a stable per-device id.
 */
public class DeviceUtils {

    private static final String KEY_DEVICE_UUID = "meetDeviceUUID";
    /**
     * The ANDROID_ID shared by many devices on Android 2.2; never used as an id.
     */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private DeviceUtils() {
    }

    /**
     * versionName, or "" when it cannot be read.
     */
    public static String getVersionString(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * versionCode, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The device's ANDROID_ID, or else a random UUID made once and kept in SharedPreferences. The
     * first answer is stored as well, so the id stays the same for the life of the installation.
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getDeviceUUId(Context context) {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        String saved = sp.getStringValue(KEY_DEVICE_UUID);
        if (saved != null && saved.length() > 0) {
            return saved;
        }
        String id = null;
        if (context != null) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (id == null || id.length() <= 0 || BROKEN_ANDROID_ID.equals(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        sp.savaKeyValue(KEY_DEVICE_UUID, id);
        return id;
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
