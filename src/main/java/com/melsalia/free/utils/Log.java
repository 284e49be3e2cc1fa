/*
 * Passes errors and warnings to android.util.Log; the error forms turn a null message into the
 * text "null" through String.valueOf.
 */
package com.melsalia.free.utils;

/**
 * The app's log, handing on to android.util.Log.
 */
public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}
}
