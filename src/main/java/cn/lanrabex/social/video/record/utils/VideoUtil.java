/*
 * Holds an app-wide Context, set with setContext, and uses it to broadcast a pause command to the
 * music service. setContext must be called before pauseMusicPlayback, or sendBroadcast runs on a
 * null context.
 */
package cn.lanrabex.social.video.record.utils;

import android.content.Context;
import android.content.Intent;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class VideoUtil {

	private static final String lineSeparator = System.getProperty("line.separator");

	// Items used to format strings
	private static final FieldPosition fieldPosition = new FieldPosition(0);
	private static final Format dateFormat = new SimpleDateFormat("MMddHHmmssS");
	private static final NumberFormat numberFormat = new DecimalFormat("0000");

	private static int counter = 0;

	private static Context context;

	public static void setContext(Context context) {
		VideoUtil.context = context;
	}

	public static void pauseMusicPlayback() {

		// The action string and the command extra with value pause form the request the music
		// service handles.
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		context.sendBroadcast(intent);

	}

}
