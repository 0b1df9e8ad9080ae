/*
 * Shows messages through one shared Toast, which is created and shown by runnables posted to the
 * main looper.
 */
package com.android.api.d.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

	static Toast toast = null;
	private static Handler handler = null;
	public static int duration = Toast.LENGTH_LONG;
	public static String message = null;

	public static Runnable showRunnable = new Runnable() {

		@Override
		public void run() {
			if (ToastUtil.toast != null) {
				ToastUtil.toast.setDuration(ToastUtil.duration);
				ToastUtil.toast.setText(ToastUtil.message);
				ToastUtil.toast.show();
			}
		}

	};

	/**
	 * Creation is posted to the main looper ahead of the delayed show, so on the first call the
	 * toast exists by the time showRunnable runs.
	 */
	private final static void initToast(final Context context) {
		if (toast == null) {
			handler = new Handler(Looper.getMainLooper());
			// The toast must be created on the main thread
			handler.post(new Runnable() {

				@Override
				public void run() {
					ToastUtil.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
				}

			});
		}
	}

	private final static void scheduleToast(int duration, String message) {
		ToastUtil.duration = duration;
		ToastUtil.message = message;
		// Removing the pending show before reposting with a 100 ms delay means calls within that
		// window show once, with the latest message and duration.
		handler.removeCallbacks(showRunnable);
		handler.postDelayed(showRunnable, 100);
	}

	public final static void showShort(Context context, String message) {
		initToast(context);
		// Durations 0 and 1 equal Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
		scheduleToast(0, message);
	}

	public final static void showLongResource(Context context, int res) {
		initToast(context);
		scheduleToast(1, context.getString(res));
	}

	public final static void showLong(Context context, String message) {
		initToast(context);
		scheduleToast(1, message);
	}

}
