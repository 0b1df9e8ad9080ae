/*
 * Keeps one cover value per user behind UserCoverUris.CONTENT_URI, keyed by user_id. A SyncToken's
 * cursorId fills user_id and its cursorKey fills user_cover. saveUserCover tries an update first
 * and inserts only when no row changed.
 */
package com.obvalin.teatalk.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obvalin.teatalk.sync2.SyncToken;
import com.obvalin.teatalk.store.provider.topic.UserCoverUris;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题封面DB操作
 */
public class UserCoverDao {
	/**
	 * Returns every user_id in the table in provider order, or an empty list when the provider
	 * gives no cursor.
	 */
	public static List<Long> getUserIds(ContentResolver resolver) {
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = resolver.query(UserCoverUris.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(cursor
						.getColumnIndex("user_id")));
			}
			cursor.close();
		}
		return ids;
	}

	public static void insertUserCover(ContentResolver resolver, SyncToken token) {
		ContentValues values = toValues(token);
		resolver.insert(UserCoverUris.CONTENT_URI, values);
	}

	/**
	 * True when at least one row with this user_id was rewritten.
	 */
	public static boolean updateUserCover(ContentResolver resolver, SyncToken token) {
		ContentValues values = toValues(token);
		int count = resolver.update(UserCoverUris.CONTENT_URI, values,
				"user_id=?",
				new String[] { String.valueOf(token.cursorId) });
		return count > 0;
	}

	public static void deleteUserCover(ContentResolver resolver, long userId) {
		resolver.delete(UserCoverUris.CONTENT_URI, "user_id=?",
				new String[] { String.valueOf(userId) });
	}

	public static void saveUserCover(ContentResolver resolver, SyncToken token) {
		if (!updateUserCover(resolver, token)) {
			insertUserCover(resolver, token);
		}
	}

	private static ContentValues toValues(SyncToken token) {
		ContentValues values = new ContentValues();
		values.put("user_id", token.cursorId);
		values.put("user_cover", token.cursorKey);
		return values;
	}
}
