/*
 * Wraps the private "user" preferences file in a lazily created single instance built from
 * LocalApplication.appContext. One Editor is created in the constructor and shared by every save
 * method. Each save therefore commits synchronously and also writes any edits staged earlier, such
 * as those from remove. Getters fall back to null, 0 or false when a key is empty or missing.
 */
package com.obtania.forummaoyt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obtania.forummaoyt.LocalApplication;

/**
 * @description: SharedPreferences工具类 共享数据读取SharedPreferences
 */

public class SharePreferencesUtil {

    private static SharePreferencesUtil sInstance;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mUserInfoSp;

    private SharePreferencesUtil(Context context) {
        mUserInfoSp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mUserInfoSp.edit();
    }

    /**
     * LocalApplication.appContext must be set before the first call, since the instance is built
     * from it.
     */
    public static SharePreferencesUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SharePreferencesUtil(LocalApplication.appContext);
        }
        return sInstance;
    }

    /**
     * Writes everything staged on the shared editor synchronously and returns false if the write
     * fails.
     */
    public boolean commit() {
        return mEditor.commit();
    }

    public static final String KEY_USER_ID = "user_id";
    public static final String FILE_NAME = "user";

    /**
     * The value passed in is stored under KEY_USER_ID, whatever the parameter name suggests.
     */
    public boolean saveUserId(String userEmail) {
        mEditor.putString(KEY_USER_ID, userEmail);
        return mEditor.commit();
    }

    public boolean savaKeyValue(String key, String value) {
        mEditor.putString(key, value);
        return mEditor.commit();
    }

    public boolean savaKeyValue(String key, int value) {
        mEditor.putInt(key, value);
        return mEditor.commit();
    }

    public boolean savaKeyValue(String key, boolean value) {
        mEditor.putBoolean(key, value);
        return mEditor.commit();
    }

    public boolean savaKeyValue(String key, long value) {
        mEditor.putLong(key, value);
        return mEditor.commit();
    }

    /**
     * An empty key yields "" but a missing key yields null, so callers must handle both.
     */
    public String getStringValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        } else {
            return mUserInfoSp.getString(key, null);
        }
    }

    public int getIntValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        } else {
            return mUserInfoSp.getInt(key, 0);
        }
    }

    public boolean getBooleanValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        } else {
            return mUserInfoSp.getBoolean(key, false);
        }
    }

    /**
     * The caller's default applies only to a missing key; an empty key always gives false.
     */
    public boolean getBooleanValue(String key, boolean value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        } else {
            return mUserInfoSp.getBoolean(key, value);
        }
    }

    public long getlongValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        } else {
            return mUserInfoSp.getLong(key, 0);
        }
    }

    /**
     * When isPureUser is true, the stored user name is used first. If it is missing or empty, or
     * isPureUser is false, the value under KEY_USER_ID is returned, which may be null.
     */
    public String getUserId(boolean isPureUser) {
        String userid = isPureUser ? getUserName() : null;
        if (TextUtils.isEmpty(userid)) {
            userid = mUserInfoSp.getString(KEY_USER_ID, null);
        }
        return userid;
    }

    public static final String KEY_USER_NAME = "user_name";

    /**
     * An empty name is skipped but still reports success, and any earlier name stays stored.
     */
    public boolean saveUserName(String pureUserName) {
        if (TextUtils.isEmpty(pureUserName)) {
            return true;
        }
        mEditor.putString(KEY_USER_NAME, pureUserName);
        return mEditor.commit();
    }

    public String getUserName() {
        return mUserInfoSp.getString(KEY_USER_NAME, null);
    }

    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mUserInfoSp.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharePreferenceChageListerner(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mUserInfoSp.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Clears every key in the "user" file, including ones written through savaKeyValue.
     */
    public void clear() {
        mEditor.clear();
        mEditor.commit();
    }

    /**
     * Only stages the removal on the shared editor. It is written by the next commit, save or
     * clear call on this instance.
     */
    public void remove(String key) {
        mEditor.remove(key);
    }
}
