/*
 * Reads and updates per-topic version numbers behind TopicVersionUris.CONTENT_URI and returns them
 * as SyncRange pairs of topic id and version.
 */
package com.obvalin.teatalk.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.sync2.SyncRange;
import com.obvalin.teatalk.store.provider.topic.TopicVersionUris;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题摘要获取
 */
public class TopicSummaryDao {

	private static Uri topicSummaryUri() {
		return TopicVersionUris.CONTENT_URI;
	}

	/**
	 * Sets topic_version on every row with this topic_id; the number of changed rows is not
	 * reported.
	 */
	public static void updateTopicVersion(ContentResolver resolver, long topicId,
			long topicVersion) {
		String selectionString = "topic_id=" + String.valueOf(topicId);
		ContentValues values = new ContentValues();
		values.put("topic_version", (topicVersion));
		resolver.update(topicSummaryUri(), values, selectionString, null);
	}

	/**
	 * Pages backwards by topic_id, 20 rows at a time, skipping ids of 0 or less. With start 50 the
	 * selection is "topic_id<50 and topic_id>0) order by topic_id desc limit (20", and start 0
	 * begins at the highest id. On an exception, the rows read so far are still returned.
	 */
	public static List<SyncRange> getTopicSummaries(ContentResolver resolver, long start) {
		List<SyncRange> summarys = new ArrayList<SyncRange>();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			if (start > 0) {
				sb.append("topic_id").append("<").append(start);
				sb.append(" and ");
			}
			sb.append("topic_id").append(">").append(0);
			// The closing/opening parentheses wrap the provider's WHERE clause to append ordering and a limit
			sb.append(") order by ").append("topic_id")
					.append(" desc");
			sb.append(" limit (").append(20);
			cursor = resolver.query(topicSummaryUri(),
					null, sb.toString(), null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					summarys.add(readTopicSummary(cursor));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return summarys;
	}

	/**
	 * start receives topic_id and end receives topic_version.
	 */
	private static SyncRange readTopicSummary(Cursor cursor) {
		SyncRange topic = new SyncRange();
		topic.start = cursor.getLong(cursor
				.getColumnIndex("topic_id"));
		topic.end = cursor.getLong(cursor
				.getColumnIndex("topic_version"));
		return topic;
	}
}
