package com.bradanex.protobuf.utils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * @desc 日志工具：以类的简单名为TAG输出到android.util.Log
 * Messages are printf-style: logger.e("cid:%d", 1025) logs "cid:1025". Without arguments the text
 * is logged as it is, so a message that already contains '%' is not mangled. When the text has no
 * '%' or does not fit the arguments, the text and the arguments are logged side by side instead
 * (logger.e("jiguang", 42) logs "jiguang 42").
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls == null ? "IM" : cls.getSimpleName());
    }

    public void e(String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public void w(String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public void i(String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public void d(String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        if (fmt.indexOf('%') < 0) {
            // e.g. logger.e("jiguang", uid): a tag-like text followed by values
            return join(fmt, args);
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return join(fmt, args);
        }
    }

    private static String join(String fmt, Object... args) {
        StringBuilder sb = new StringBuilder(fmt);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
