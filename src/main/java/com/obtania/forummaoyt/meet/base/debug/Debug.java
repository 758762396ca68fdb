package com.obtania.forummaoyt.meet.base.debug;

import android.util.Log;

/**
 * 打印类
 *
 */

public class Debug {

    /** 调试开关 */
    private static final boolean ENABLE_DEBUG = false;

    /**
     * 构造函数私有化，不允许创建该类的实例
    */
    private Debug() {

    }

    /**
     * Debug信息
     *
     * @param tag 标签
     * @param message 消息
     */
    public static void d(String tag, Object message) {
        if (isEnableDebug()) {
            Log.d(tag, checkNull(message));
        }
    }

    /**
     * Info信息
     *
     * @param tag 标签
     * @param message 消息
     */
    public static void i(String tag, Object message) {
        if (isEnableDebug()) {
            Log.i(tag, checkNull(message));
        }
    }

    /**
     * Error信息
     *
     * @param tag 标签
     * @param message 消息
     */
    public static void e(String tag, Object message) {
        if (isEnableDebug()) {
            Log.e(tag, checkNull(message));
        }
    }

    private static String checkNull(Object message) {
        // Log needs a String, so a null message is printed as "[NULL]" instead of failing.
        return message == null ? "[NULL]" : message.toString();
    }

    /**
     * 判断可调试环境
     *
     * @return true为可调试环境
     */
    public static boolean isEnableDebug() {
        // ENABLE_DEBUG is a constant false, so d, i and e never write anything.
        return ENABLE_DEBUG;
    }
}
