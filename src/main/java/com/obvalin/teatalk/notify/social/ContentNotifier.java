/*
 * Debounces subscription-content alerts on its own background thread, counting each scheduled item
 * itself. Construction reads the stored unread count unless the app is in the foreground, in which
 * case it cancels the posted notification. setDisabled switches alerts: turning them off cancels
 * the notification, and turning them on reloads the count and alert settings. scheduleNotify
 * raises the count and reposts a 600 ms task, which plays the alert only while active is true.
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
import com.obvalin.teatalk.sync2.SyncRecord;
import com.obvalin.teatalk.preferences.UserPreferences;

public class ContentNotifier {

	private NotificationManager notificationManager;

	private SyncRecord pendingContent;
	private HandlerThread thread;
	private Handler handler;
	private int count;
	private boolean disabled;
	private Notification notification;

	boolean active;

	MessageNotifier.AlertPlayer notifier;

	public ContentNotifier() {

		thread = new HandlerThread("SocialContentNotify");
		Context context = CoreContext.getInstance().getContext();

		UserPreferences store = CoreContext.getInstance()
				.getDataProvider().getAltStore();
		this.thread.start();
		this.handler = new Handler(this.thread.getLooper());
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		this.disabled = AppStatus.isForeground(context, "com.obvalin.teatalk");

		this.notifier = MessageNotifier.createAlert(context, store);

		this.notification = new Notification();

		if (!disabled) {
			this.count = store.getSocialContentNotifyUnreadCount();
		} else {
			cancelNotify();
		}
	}

	public void setDisabled(boolean disabled) {

		// The notification is cancelled only on a change from enabled to disabled, not when
		// disabled is set a second time.
		if (!this.disabled && disabled)
			this.cancelNotify();

		this.disabled = disabled;

		if (!this.disabled) {
			// Re-enabling clears active, so a delayed task plays nothing until active is set
			// again.
			this.active = false;
			this.count = CoreContext.getInstance().getDataProvider()
					.getAltStore().getSocialContentNotifyUnreadCount();
			this.notifier.loadSettings();
			this.notifier.setVibrateEnabled(true);
			this.notifier.setRingtoneEnabled(true);
			this.cancelIfEmpty();
		}
	}

	public synchronized void scheduleNotify(SyncRecord content) {

		// Null content is ignored and leaves the count as it is; three calls within 600 ms add 3
		// to count but produce one task run.
		if (!this.disabled && content != null) {

			this.count++;

			this.pendingContent = content;
			this.handler.removeCallbacks(this.postTask);
			this.handler.postDelayed(this.postTask, 600L);
		}
	}

	private Runnable postTask = new Runnable() {
		public void run() {
			if (ContentNotifier.this.active) {
				onNotifyTick();
				notifier.playAsync();
			}
		}
	};

	final void onNotifyTick() {
	}

	public void cancelNotify() {
		try {
			this.notificationManager.cancel(11255811);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void reset() {
		this.notifier.loadSettings();
		this.notifier.setVibrateEnabled(true);
		this.notifier.setRingtoneEnabled(true);
	}

	private void cancelIfEmpty() {

		if (this.active) {

			if (this.count > 0) {
				if (!this.disabled && this.count <= 0)
					this.cancelNotify();
			} else {
				this.cancelNotify();
			}
		}
	}

}
