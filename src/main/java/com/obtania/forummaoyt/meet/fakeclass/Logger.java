/*
 * Logging methods for four levels that take a tag and a message and do nothing, so calls compile
 * but produce no output.
 */
package com.obtania.forummaoyt.meet.fakeclass;

/**
 * 假类，方法均为空实现
 */

public class Logger {
    public static void e(String tag, Object msg) {};

    public static void w(String tag, Object msg) {};

    public static void d(String tag, Object msg) {};

    public static void i(String tag, Object msg) {};
}
