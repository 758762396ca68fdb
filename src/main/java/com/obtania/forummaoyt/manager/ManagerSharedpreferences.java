package com.obtania.forummaoyt.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out the app's setting and login preference files. SharePreferencesUtil keeps the user
 * file ("user"); this one keeps:
 * - setting: SETTINGSOUND (default off), SETTINGVIBRATION (default on), SETTINGCONTENT (default
 *   on), SETTINGNOTIFY (default on), inquiry_purchase_unread_total.
 * - login: QUIT (true closes the login and register screens on resume).
 * Readers pass their own defaults, so nothing is seeded here.
 */
public class ManagerSharedpreferences {

    public static final String PREFERENCES_SETTING = "SETTING";
    public static final String PREFERENCES_LOGIN = "LOGIN";

    private static ManagerSharedpreferences sInstance;

    private ManagerSharedpreferences() {
    }

    public static synchronized ManagerSharedpreferences getInstance() {
        if (sInstance == null) {
            sInstance = new ManagerSharedpreferences();
        }
        return sInstance;
    }

    public SharedPreferences getPreferencesSetting(Context context) {
        return context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferencesLogin(Context context) {
        return context.getSharedPreferences(PREFERENCES_LOGIN, Context.MODE_PRIVATE);
    }
}
