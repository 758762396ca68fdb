package com.bradanex.protobuf.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * @desc 上次登录的账号（SharedPreferences "im_login"），供自动重登使用
 * The password is the token the login was made with (the screens hash it before login), never
 * the text the user typed. Until init() is called nothing is read or written.
 */
public class LoginSp {

    private static final String FILE_NAME = "im_login";
    private static final String KEY_LOGIN_NAME = "loginName";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_LOGIN_ID = "loginId";

    private static final LoginSp INSTANCE = new LoginSp();

    private SharedPreferences sharedPreferences;

    public static LoginSp instance() {
        return INSTANCE;
    }

    private LoginSp() {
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

    /**
     * Remembers the account of a successful login.
     */
    public void setLoginInfo(String loginName, String pwd, int loginId) {
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferences.edit()
                .putString(KEY_LOGIN_NAME, loginName)
                .putString(KEY_PWD, pwd)
                .putInt(KEY_LOGIN_ID, loginId)
                .apply();
    }

    /**
     * The remembered account, or null when none is stored (never logged in, logged out, or
     * before init).
     */
    public SpLoginIdentity getLoginIdentity() {
        if (sharedPreferences == null) {
            return null;
        }
        String loginName = sharedPreferences.getString(KEY_LOGIN_NAME, null);
        String pwd = sharedPreferences.getString(KEY_PWD, null);
        int loginId = sharedPreferences.getInt(KEY_LOGIN_ID, 0);
        if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(pwd)) {
            return null;
        }
        return new SpLoginIdentity(loginName, pwd, loginId);
    }

    /**
     * Forgets the account, e.g. on logout or when the server rejects it.
     */
    public void clearLoginInfo() {
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferences.edit()
                .remove(KEY_LOGIN_NAME)
                .remove(KEY_PWD)
                .remove(KEY_LOGIN_ID)
                .apply();
    }

    public static class SpLoginIdentity {
        private final String loginName;
        private final String pwd;
        private final int loginId;

        public SpLoginIdentity(String loginName, String pwd, int loginId) {
            this.loginName = loginName;
            this.pwd = pwd;
            this.loginId = loginId;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getPwd() {
            return pwd;
        }

        public int getLoginId() {
            return loginId;
        }
    }
}
