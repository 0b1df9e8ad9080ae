/*
 * Stores notification rows behind NotifyUris.CONTENT_URI and maps each one to and from a
 * SyncContact through toValues and readNotify. insertNotifyIfAbsent joins updateNotify and
 * insertNotify into an update-then-insert. Rows are matched on sender, status and type, not on
 * message id.
 */
package com.obvalin.teatalk.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.sync2.SyncContact;
import com.obvalin.teatalk.store.provider.topic.NotifyUris;

/**
 * 提醒DB操作
 */
public class NotifyDao {

	private static Uri notifyUri() {
		return NotifyUris.CONTENT_URI;
	}

	/**
	 * Every row matching from_id, notify_status and notify_type has all its columns overwritten,
	 * message_id included. Returns the number of changed rows; 0 means no row matched.
	 */
	public static int updateNotify(ContentResolver resolver, SyncContact contact) {
		String selection = "from_id=? and "
				+ "notify_status=? and "
				+ "notify_type=?";
		String[] selectionArgs = new String[] { String.valueOf(contact.userId),
				String.valueOf(contact.status), String.valueOf(contact.level) };
		return resolver.update(notifyUri(), toValues(contact), selection, selectionArgs);
	}

	public static void insertNotify(ContentResolver resolver, SyncContact contact) {
		resolver.insert(notifyUri(), toValues(contact));
	}

	// 插入提醒消息，如果已经存在，则更新存在的。
	public static boolean insertNotifyIfAbsent(ContentResolver resolver,
			SyncContact contact) {
		// Returns true only when no row matched and a new row was inserted.
		if (updateNotify(resolver, contact) > 0) {
			return false;
		} else {
			insertNotify(resolver, contact);
			return true;
		}
	}

	/**
	 * toValues fills message_id from the contact's displayName, so this finds the contact whose
	 * displayName equals messageId. Returns only the first match, or null.
	 */
	public static SyncContact getNotifyByMessageId(ContentResolver resolver, String messageId) {
		Cursor cursor = resolver
				.query(notifyUri(),
						null, "message_id=?",
						new String[] { messageId }, null);
		SyncContact thisrequest = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				thisrequest = readNotify(cursor);
			}
			cursor.close();
		}
		return thisrequest;
	}

	/**
	 * Counts rows with notify_read 0 in a single count(*) row. Exceptions are printed and give 0,
	 * the same result as an empty table.
	 */
	public static int getUnreadNotifyCount(ContentResolver resolver) {
		Cursor cursor = null;
		try {
			String columns[] = { "count(*)" };
			cursor = resolver.query(notifyUri(),
					columns, "notify_read=0",
					null, null);
			int count = 0;
			if (cursor != null && cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			return count;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * The favorite flag is stored in notify_read as 1 or 0, and readNotify reverses each
	 * assignment made here.
	 */
	private static ContentValues toValues(SyncContact portrait) {
		ContentValues values = new ContentValues();
		values.put("message_id", portrait.displayName);
		values.put("from_id", portrait.userId);
		values.put("notify_type", portrait.level);
		values.put("notify_status", portrait.status);
		values.put("notify_read", (portrait.favorite) ? (1) : (0));
		values.put("rcs_name", portrait.avatar);
		values.put("notify_datetime", portrait.updateTime);
		return values;
	}

	private static SyncContact readNotify(Cursor cursor) {
		SyncContact notify = new SyncContact();
		notify.displayName = (cursor.getString(cursor
				.getColumnIndex("message_id")));
		notify.userId = (cursor.getLong(cursor
				.getColumnIndex("from_id")));
		notify.level = (cursor.getInt(cursor
				.getColumnIndex("notify_type")));
		notify.status = (cursor.getInt(cursor
				.getColumnIndex("notify_status")));
		notify.favorite = (cursor.getInt(cursor
				.getColumnIndex("notify_read")) != 0);
		notify.avatar = (cursor.getString(cursor
				.getColumnIndex("rcs_name")));
		notify.updateTime = (cursor.getLong(cursor
				.getColumnIndex("notify_datetime")));
		return notify;
	}
}
