/*
 * Wraps android.util.Log so that every call is skipped when the public static isDebug flag is
 * false. The one-argument versions use the fixed tag "way".
 */
package com.obtania.forummaoyt.util;

import android.util.Log;

public class UtilLog {
	private static final String TAG = "way";

	/**
	 * Defaults to true; any caller may change it, and each log call reads it afresh.
	 */
	public static boolean isDebug = true;// 是否打印日志
	/**
	 * Throws even when reached through reflection, so the class is only used through its static
	 * methods.
	 */
	private UtilLog() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}
	// 下面四个是默认tag的函数
	public static void i(String msg) {
		if (isDebug)
			Log.i(TAG, msg);
	}

	public static void d(String msg) {
		if (isDebug)
			Log.d(TAG, msg);
	}

	public static void e(String msg) {
		if (isDebug)
			Log.e(TAG, msg);
	}

	public static void v(String msg) {
		if (isDebug)
			Log.v(TAG, msg);
	}

	// 下面是传入自定义tag的函数
	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (isDebug)
			Log.v(tag, msg);
	}
}
