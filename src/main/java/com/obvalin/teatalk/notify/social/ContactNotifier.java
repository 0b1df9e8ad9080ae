/*
 * Debounces friend-subscription alerts on a dedicated background thread. The constructor starts
 * that thread. If the app is not in the foreground it reads the stored unread count; otherwise it
 * cancels the posted notification. scheduleNotify stores the latest contact and count and reposts
 * a 600 ms task, so a burst of calls yields one run. That run plays the alert only while active is
 * true.
 */
package com.obvalin.teatalk.notify.social;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.api.system.app.AppStatus;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.audiovideo.MessageNotifier;
import com.obvalin.teatalk.sync2.SyncContact;
import com.obvalin.teatalk.preferences.UserPreferences;

public class ContactNotifier {
	private NotificationManager notificationManager;

	private SyncContact pendingNotification;
	private HandlerThread thread;
	private Handler handler;
	private int count;

	private boolean disabled;
	private Notification notification;

	boolean active;

	MessageNotifier.AlertPlayer notifier;

	public ContactNotifier() {

		thread = new HandlerThread("SocialContactNotify");
		Context context = CoreContext.getInstance().getContext();

		UserPreferences store = CoreContext.getInstance()
				.getDataProvider().getAltStore();
		this.thread.start();
		this.handler = new Handler(this.thread.getLooper());
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Foreground state is sampled once, at construction; scheduleNotify ignores every call
		// while disabled is true.
		this.disabled = AppStatus.isForeground(context, "com.obvalin.teatalk");

		this.notifier = MessageNotifier.createAlert(context, store);

		this.notification = new Notification();

		if (!disabled) {
			this.count = store.getSocialContactNotifyUnreadCount();
		} else {
			cancelNotify();
		}

	}

	public synchronized void scheduleNotify(SyncContact notification,
			int unreadCount) {

		if (!this.disabled) {

			this.count = unreadCount;

			this.pendingNotification = notification;
			// Removing the pending task before posting restarts the delay: calls at 0 ms and 400
			// ms give a single run at about 1000 ms.
			this.handler.removeCallbacks(this.postTask);
			this.handler.postDelayed(this.postTask, 600L);
		}
	}

	private Runnable postTask = new Runnable() {
		public void run() {
			if (ContactNotifier.this.active) {
				onNotifyTick();
				notifier.playAsync();
			}
		}
	};

	final void onNotifyTick() {
	}

	/**
	 * Exceptions from the notification service are printed and swallowed, so a failed cancel does
	 * not reach the caller.
	 */
	public void cancelNotify() {
		try {
			this.notificationManager.cancel(11255810);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void reset() {
		this.notifier.loadSettings();
		this.notifier.setVibrateEnabled(true);
		this.notifier.setRingtoneEnabled(true);
	}

}
