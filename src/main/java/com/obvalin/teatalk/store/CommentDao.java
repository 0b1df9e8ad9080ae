/*
 * Reads and writes comment rows through the provider at CommentUris.CONTENT_URI, converting
 * between cursor columns and SyncRecord subclasses. Writes go through toValues, which picks the
 * extra columns from the record's type field. Reads go through readComment when the type is
 * unknown, or through readReplyComment and readSystemComment when the query already fixes
 * comment_type. Every query closes its cursor before returning, and all methods are static and
 * hold no state.
 */
package com.obvalin.teatalk.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obvalin.teatalk.sync2.SyncRecord;
import com.obvalin.teatalk.sync2.TypeOneRecord;
import com.obvalin.teatalk.sync2.TypeThreeRecord;
import com.obvalin.teatalk.sync2.TypeTwoRecord;
import com.obvalin.teatalk.store.provider.topic.CommentUris;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 话题跟日志的DB操作
 */
public class CommentDao {
	/**
	 * Counts rows whose is_read is 0 with a count(*) projection, which yields a single row. A null
	 * cursor gives 0, and so does any exception after it is printed, so a caller cannot tell a
	 * failure from an empty table.
	 */
	public static int getUnreadCount(ContentResolver resolver) {
		Cursor cursor = null;
		try {
			String columns[] = { "count(*)" };
			cursor = resolver.query(CommentUris.CONTENT_URI, columns,
					"is_read=0", null, null);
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
	 * The record's type field decides which extra columns toValues writes for the new row.
	 */
	public static void insertComment(ContentResolver resolver, SyncRecord record) {
		ContentValues values = toValues(record);
		resolver.insert(CommentUris.CONTENT_URI, values);
	}

	/**
	 * Looks up one comment by topic_id and comment_id, with both numbers put straight into the
	 * selection; for example, topicId 5 and logId 9 give "topic_id=5 and comment_id=9". Only the
	 * first matching row is read, and null comes back when nothing matches or the provider returns
	 * no cursor.
	 */
	public static SyncRecord getComment(ContentResolver resolver, long topicId, long logId) {
		StringBuilder sb = new StringBuilder();
		sb.append("topic_id").append("=").append(topicId);
		sb.append(" and ");
		sb.append("comment_id").append("=").append(logId);
		Cursor cursor = resolver.query(CommentUris.CONTENT_URI,
				null, sb.toString(), null, null);
		SyncRecord logitem = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				logitem = readComment(cursor);
			}
			cursor.close();
		}
		return logitem;
	}

	/**
	 * Returns the type 2 comments of one topic in ascending comment_id order; the list is empty,
	 * not null, when nothing matches.
	 */
	public static List<TypeTwoRecord> getReplyComments(ContentResolver resolver, long topicId) {
		StringBuilder sb = new StringBuilder();
		sb.append("topic_id").append("=").append(topicId);
		sb.append(" and ");
		sb.append("comment_type").append("=").append(2);
		List<TypeTwoRecord> logitems = queryReplyComments(
				resolver,
				sb.toString(),
				null,
				"comment_id asc");
		return logitems;
	}

	/**
	 * Collects the type 3 comments of one topic keyed by groupId, which is read from from_id. No
	 * sort order is given, so when two rows share a groupId, the row the provider returns last
	 * replaces the earlier entry.
	 */
	public static HashMap<Long, TypeThreeRecord> getCommentMap(ContentResolver resolver, long topicId) {
		HashMap<Long, TypeThreeRecord> map = new HashMap<Long, TypeThreeRecord>();
		StringBuilder sb = new StringBuilder();
		sb.append("topic_id").append("=").append(topicId);
		sb.append(" and ");
		sb.append("comment_type").append("=").append(3);
		Cursor cursor = resolver.query(CommentUris.CONTENT_URI, null, sb.toString(), null, null);
		if (cursor != null) {
			TypeThreeRecord map_item = null;
			while (cursor.moveToNext()) {
				map_item = readSystemComment(cursor);
				map.put(map_item.groupId, map_item);
			}
			cursor.close();
		}
		return map;
	}

	private static List<TypeTwoRecord> queryReplyComments(ContentResolver resolver,
			String selection, String[] selectionArgs, String sortOrder) {
		List<TypeTwoRecord> logs = new ArrayList<TypeTwoRecord>();
		Cursor cursor = resolver
				.query(CommentUris.CONTENT_URI,
						null, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			TypeTwoRecord logitem = null;
			while (cursor.moveToNext()) {
				logitem = readReplyComment(cursor);
				logs.add(logitem);
			}
			cursor.close();
		}
		return logs;
	}

	/**
	 * Maps record fields to columns as follows: version to topic_id, recordId to comment_id,
	 * deleted to is_read and dirty to is_delete, with booleans stored as 1 or 0. readComment and
	 * the two typed readers apply the same mapping in reverse, so a column change here needs the
	 * matching change there.
	 */
	private static ContentValues toValues(SyncRecord logItem) {
		ContentValues values = new ContentValues();
		values.put("topic_id", logItem.version);
		values.put("comment_id", logItem.recordId);
		values.put("comment_time", logItem.timestamp);
		values.put("comment_type", logItem.type);
		values.put("is_read", logItem.deleted ? (1) : (0));
		values.put("is_delete", logItem.dirty ? (1) : (0));
		if (logItem.type == 2) {
			values.put("from_id", ((TypeTwoRecord) logItem).targetId);
			values.put("to_id", ((TypeTwoRecord) logItem).count);
			values.put("comment_content", ((TypeTwoRecord) logItem).label);
		} else if (logItem.type == 3) {
			values.put("from_id", ((TypeThreeRecord) logItem).groupId);
		} else {
			values.put("from_id", ((TypeOneRecord) logItem).sourceId);
		}
		return values;
	}

	private static SyncRecord readComment(Cursor cursor) {
		SyncRecord logItem = null;
		// The stored comment_type chooses which subclass to build before the shared columns are
		// copied in.
		int type = cursor.getInt(cursor.getColumnIndex("comment_type"));
		if (type == 2) {
			logItem = new TypeTwoRecord();
		} else if (type == 3) {
			logItem = new TypeThreeRecord();
		} else if (type == 1) {
			logItem = new TypeOneRecord();
		}
		logItem.version = (cursor.getLong(cursor.getColumnIndex("topic_id")));
		logItem.recordId = (cursor.getLong(cursor.getColumnIndex("comment_id")));
		logItem.timestamp = (cursor.getLong(cursor.getColumnIndex("comment_time")));
		logItem.dirty = cursor.getInt(cursor.getColumnIndex("is_delete")) != 0;
		logItem.deleted = cursor.getInt(cursor.getColumnIndex("is_read")) != 0;
		logItem.type = (type);
		if (logItem.type == 2) {
			((TypeTwoRecord) logItem).targetId = cursor.getLong(cursor
					.getColumnIndex("from_id"));
			((TypeTwoRecord) logItem).count = cursor.getLong(cursor
					.getColumnIndex("to_id"));
			((TypeTwoRecord) logItem).label = cursor.getString(cursor
					.getColumnIndex("comment_content"));
		} else if (type == 3) {
			((TypeThreeRecord) logItem).groupId = cursor.getLong(cursor
					.getColumnIndex("from_id"));
		} else if (type == 1) {
			((TypeOneRecord) logItem).sourceId = cursor.getLong(cursor
					.getColumnIndex("from_id"));
		}
		return logItem;
	}

	/**
	 * Called only through getReplyComments, whose selection already limits rows to comment_type 2,
	 * so type is set to 2 directly instead of being read.
	 */
	private static TypeTwoRecord readReplyComment(Cursor cursor) {
		TypeTwoRecord logItem = new TypeTwoRecord();
		logItem.version = cursor.getLong(cursor.getColumnIndex("topic_id"));
		logItem.recordId = cursor.getLong(cursor.getColumnIndex("comment_id"));
		logItem.targetId = cursor.getLong(cursor.getColumnIndex("from_id"));
		logItem.count = cursor.getLong(cursor.getColumnIndex("to_id"));
		logItem.timestamp = cursor.getLong(cursor.getColumnIndex("comment_time"));
		logItem.label = cursor.getString(cursor.getColumnIndex("comment_content"));
		logItem.dirty = cursor.getInt(cursor.getColumnIndex("is_delete")) != 0;
		logItem.deleted = cursor.getInt(cursor.getColumnIndex("is_read")) != 0;
		logItem.type = 2;
		return logItem;
	}

	/**
	 * Used by getCommentMap on rows filtered to comment_type 3; it skips to_id and comment_content
	 * because toValues writes only from_id for this type.
	 */
	private static TypeThreeRecord readSystemComment(Cursor cursor) {
		TypeThreeRecord logItem = new TypeThreeRecord();
		logItem.version = cursor.getLong(cursor.getColumnIndex("topic_id"));
		logItem.recordId = cursor.getLong(cursor.getColumnIndex("comment_id"));
		logItem.groupId = cursor.getLong(cursor.getColumnIndex("from_id"));
		logItem.timestamp = cursor.getLong(cursor.getColumnIndex("comment_time"));
		logItem.dirty = cursor.getInt(cursor.getColumnIndex("is_delete")) != 0;
		logItem.deleted = cursor.getInt(cursor.getColumnIndex("is_read")) != 0;
		logItem.type = 3;
		return logItem;
	}
}
