package com.obtania.forummaoyt.util;

/**
 * Posted through EventBus to ask MainActivity to refresh its data. Posters use 0 after logout,
 * 1 after login or registration and 2 after a coin/points change.
 */
public class ToflushMainactivitydata {
    public final int code;

    public ToflushMainactivitydata(int code) {
        this.code = code;
    }
}
