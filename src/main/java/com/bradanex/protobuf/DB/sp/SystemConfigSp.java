package com.bradanex.protobuf.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @desc 系统配置（SharedPreferences "im_system_config"）
 * Holds the server addresses the IM layer connects to (LOGINSERVER: the http address that hands
 * out the message server, MSFSSERVER: the image file server), the current input method, and the
 * soft keyboard height saved per input method id. Until init() is called, reads give the defaults
 * and writes are dropped.
 */
public class SystemConfigSp {

    private static final String FILE_NAME = "im_system_config";

    private static final SystemConfigSp INSTANCE = new SystemConfigSp();

    private SharedPreferences sharedPreferences;

    public enum SysCfgDimension {
        LOGINSERVER,
        MSFSSERVER,
        DEFAULTINPUTMETHOD,
    }

    public static SystemConfigSp instance() {
        return INSTANCE;
    }

    private SystemConfigSp() {
    }

    /**
     * Opens the preferences file; later calls keep the file already opened.
     */
    public synchronized void init(Context context) {
        if (sharedPreferences != null || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sharedPreferences = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setStrConfig(SysCfgDimension dimension, String value) {
        if (sharedPreferences == null || dimension == null) {
            return;
        }
        sharedPreferences.edit().putString(dimension.name(), value).apply();
    }

    /**
     * The stored value, or null when not set (or before init).
     */
    public String getStrConfig(SysCfgDimension dimension) {
        if (sharedPreferences == null || dimension == null) {
            return null;
        }
        return sharedPreferences.getString(dimension.name(), null);
    }

    /**
     * Saves a number under a free key, e.g. the keyboard height under the input method id.
     */
    public void setIntConfig(String key, int value) {
        if (sharedPreferences == null || key == null) {
            return;
        }
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * The number saved under the key, 0 when none is saved (or the key is null, or before init).
     */
    public int getIntConfig(String key) {
        if (sharedPreferences == null || key == null) {
            return 0;
        }
        try {
            return sharedPreferences.getInt(key, 0);
        } catch (ClassCastException e) {
            return 0;
        }
    }
}
