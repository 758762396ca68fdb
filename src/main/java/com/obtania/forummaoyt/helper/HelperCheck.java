package com.obtania.forummaoyt.helper;

import com.obtania.forummaoyt.util.Util;

import java.util.regex.Pattern;

/**
 * Format checks for the register and account forms. The rules match the hints those screens
 * show: a password has 6~16 characters without spaces (case-sensitive), and a nickname starts
 * with a letter and has 6~16 letters, digits or underscores. A null value fails every check.
 */
public class HelperCheck {

    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,16}$");
    private static final Pattern NICKNAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{5,15}$");

    private static HelperCheck sInstance;

    public HelperCheck() {
    }

    public static synchronized HelperCheck getInstance() {
        if (sInstance == null) {
            sInstance = new HelperCheck();
        }
        return sInstance;
    }

    /**
     * Same rule as Util.isEmail, e.g. "name@example.com".
     */
    public boolean checkEmail(String email) {
        return email != null && Util.isEmail(email);
    }

    public boolean checkPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public boolean checkNickName(String nickName) {
        return nickName != null && NICKNAME.matcher(nickName).matches();
    }
}
