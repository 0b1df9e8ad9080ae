/*
 * Thin wrappers over Android's Log.d that log any object as text, under a fixed tag unless one is
 * given.
 */
package cn.lanrabex.social.video.record.utils;

import android.util.Log;

public class Logger {
	
	private static String LOG_TAG = "FaceRecorder ==>";

	public static int debug(Object message) {
		return debug(LOG_TAG, message);
	}

	public static int debug(String tag, Object message)	{
		return Log.d(tag, String.valueOf(message));
	}
}
