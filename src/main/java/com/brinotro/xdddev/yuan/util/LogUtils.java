package com.brinotro.xdddev.yuan.util;

import android.util.Log;

/**
 * 日志输出；不带 tag 的方法用 "xdd" 作 tag。
 */
public class LogUtils {

	private static final String TAG = "xdd";

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, Object obj) {
		Log.e(tag, String.valueOf(obj));
	}

	public static void e(String tag, Throwable tr) {
		Log.e(tag, "", tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
