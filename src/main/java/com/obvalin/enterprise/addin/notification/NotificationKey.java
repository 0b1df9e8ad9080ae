/*
 * Packs two ids and a number into a colon-separated key and reads the two ids back.
 */
package com.obvalin.enterprise.addin.notification;

import android.content.Context;

public class NotificationKey {
	String[] parts;

	public NotificationKey() {
	}

	public NotificationKey(String key) {
		// The getters need this constructor, since parts stays null after the no-argument one.
		// Extra colons in the last part add array entries but leave indices 0 and 1 unchanged.
		parts = key.split(":");
	}

	public static String join(long firstId, long secondId, String msisdn) {
		// For example, join(12, 34, "x") gives "12:34:x".
		return new StringBuilder(String.valueOf(Long.toString(firstId, 10)))
				.append(":").append(Long.toString(secondId, 10)).append(":")
				.append(msisdn).toString();
	}

	public long getFirstId() {
		return Long.parseLong(parts[0]);
	}

	public long getSecondId() {
		return Long.parseLong(parts[1]);
	}

	public String getFirstIdText() {
		return Long.toString(getFirstId());
	}

	public String getTips(Context context) {
		// Joins the literal prefix with both ids and no separator, e.g. ids 12 and 34 give
		// "R.string.meeting_notification_tips1234".
		String tipKey = (new StringBuilder(
				"R.string.meeting_notification_tips").append(getFirstIdText())
				.toString()).toString();
		tipKey = new StringBuilder(String.valueOf(tipKey))
				.append(getSecondId()).toString();
		return tipKey;
	}
}
