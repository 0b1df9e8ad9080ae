/*
 * Static wrappers over android.util.Log filtered by level: debug calls show at level 0 or below,
 * info at 1 or below and error at 2 or below, so level 1 keeps info and error but drops debug.
 * With showThread set, every method except infoFor prefixes the thread name.
 */
package com.android.api.d;

import android.util.Log;

public class Logger {

	public static int level = 0;
	public static boolean enabled = false;
	public static boolean verbose = false;

	public static boolean showThread = false;
	public static void info(String tag, String message) {
		if (level <= 1) {
			Log.i(tag, showThread ? "[" + threadName() + "]" + message : message);
		}
	}

	/**
	 * Logs under the fixed tag s_tag, prefixed by the object's simple class name rather than the
	 * thread name.
	 */
	public static void infoFor(Object obj, String message) {
		if (level <= 1) {
			String simpleName = obj.getClass().getSimpleName();
			Log.i("s_tag", "[" + simpleName + "]" + message);
		}
	}

	public static void debug(String tag, String message) {
		if (level <= 0) {
			Log.d(tag, Logger.showThread ? "[" + threadName() + "]" + message
					: message);
		}
	}

	public static void debugDefault(String message) {
		if (level <= 0) {
			Log.d("finger", Logger.showThread ? "[" + threadName() + "]"
					+ message : message);
		}
	}

	public static void error(String tag, String message) {
		if (level <= 2) {
			Log.e(tag, Logger.showThread ? "[" + threadName() + "]" + message
					: message);
		}
	}

	private static String threadName() {
		return Thread.currentThread().getName();
	}

}
