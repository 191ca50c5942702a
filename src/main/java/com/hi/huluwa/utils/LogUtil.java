/*
 * Writes debug lines and errors to Android's log; String.valueOf passes a null message through as
 * the text "null".
 */
package com.hi.huluwa.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "Baby";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
