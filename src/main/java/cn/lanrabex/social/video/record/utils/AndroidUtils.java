package cn.lanrabex.social.video.record.utils;

import android.content.Context;

/**
 * Hands the application context to the recording helpers at start.
 */
public class AndroidUtils {

	public static void init(Context context) {
		VideoUtil.setContext(context.getApplicationContext());
	}
}
