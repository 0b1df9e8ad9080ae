/*
 * Persists topics behind TopicUris.CONTENT_URI as SyncGroup objects, storing the bytes from
 * toBytes in topic_blob alongside plain columns. readTopic rebuilds a group from the factory,
 * attaches a fresh TransferDescriptor for the location column and passes the blob to parse.
 * getTopicPage pages through state 2 topics by descending id, and getOtherTopics returns every
 * other state. saveTopic does an update-then-insert keyed on topic_id.
 */
package com.obvalin.teatalk.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.conversation.TransferDescriptor;
import com.obvalin.teatalk.sync2.SyncGroup;
import com.obvalin.teatalk.sync2.SyncGroupFactory;
import com.obvalin.teatalk.store.provider.topic.TopicUris;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题跟日志的DB操作
 */
public class TopicDao {

	private static Uri topicUri() {
		return TopicUris.CONTENT_URI;
	}

	/**
	 * Builds a raw selection for a page of state 2 topics. A topicId above 0 asks for smaller ids,
	 * so passing the smallest id of the previous page gives the next older page. For topicId 100
	 * and userId 7 the text is "topic_stats=2 and topic_id<100 and user_id=7) order by topic_id
	 * desc limit (20". Zero or negative values drop their condition.
	 */
	public static List<SyncGroup> getTopicPage(ContentResolver resolver, long topicId,
			long userId) {
		StringBuilder sb = new StringBuilder();
		sb.append("topic_stats").append("=").append(2);
		if (topicId > 0) {
			sb.append(" and ");
			sb.append("topic_id").append("<").append(topicId);

		}
		if (userId > 0) {
			sb.append(" and ");
			sb.append("user_id").append("=").append(userId);
		}
		// The closing/opening parentheses wrap the provider's WHERE clause to append ordering and a limit
		sb.append(") order by ").append("topic_id").append(" desc");
		sb.append(" limit (").append(20);
		return queryTopics(resolver, sb.toString(), null, null);
	}

	/**
	 * Returns topics in any state other than 2, latest topic_time first.
	 */
	public static List<SyncGroup> getOtherTopics(ContentResolver resolver) {
		List<SyncGroup> topicList = new ArrayList<SyncGroup>();
		String[] selectionArgs = new String[] { String.valueOf(2) };
		Cursor cursor = resolver.query(topicUri(),
				null, "topic_stats<>?",
				selectionArgs, "topic_time DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				topicList.add(readTopic(cursor));
			}
			cursor.close();
		}
		return topicList;
	}

	public static SyncGroup getTopic(ContentResolver resolver, long topicId) {
		Cursor cursor = resolver
				.query(topicUri(),
						null, "topic_id=?",
						new String[] { String.valueOf(topicId) }, null);
		SyncGroup thistopic = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				thistopic = readTopic(cursor);
			}
			cursor.close();
		}
		return thistopic;
	}

	public static void insertTopic(ContentResolver resolver, SyncGroup topic) {
		ContentValues values = toValues(topic);
		resolver.insert(topicUri(), values);
	}

	public static void saveTopic(ContentResolver resolver, SyncGroup topic) {
		ContentValues values = toValues(topic);
		// The update leaves topic_msg_id out, so an existing row keeps its stored message id. When
		// no row has this topic_id, insertTopic rebuilds the values from the topic, so the
		// inserted row does carry topic_msg_id.
		values.remove("topic_msg_id");
		int count = resolver.update(topicUri(), values,
				"topic_id=?",
				new String[] { String.valueOf(topic.version) });
		if (count <= 0) {
			values.put("topic_msg_id", (topic.groupId));
			insertTopic(resolver, topic);
		}
	}

	private static List<SyncGroup> queryTopics(ContentResolver resolver, String selection,
			String[] selectionArgs, String sortOrder) {
		List<SyncGroup> topicList = new ArrayList<SyncGroup>();
		Cursor cursor = resolver.query(topicUri(), null,
				selection, selectionArgs, sortOrder);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				topicList.add(readTopic(cursor));
			}
			cursor.close();
		}
		return topicList;
	}

	/**
	 * Each call creates a new TransferDescriptor as owner, so every topic read back has a non-null
	 * owner.
	 */
	private static SyncGroup readTopic(Cursor cursor) {
		TransferDescriptor token = new TransferDescriptor();
		SyncGroup syncgroup = SyncGroupFactory.createGroup();
		syncgroup.owner = (token);
		syncgroup.groupId = (cursor.getString(cursor
				.getColumnIndex("topic_msg_id")));
		syncgroup.version = (cursor.getLong(cursor
				.getColumnIndex("topic_id")));
		syncgroup.memberCount = (cursor.getLong(cursor
				.getColumnIndex("user_id")));
		syncgroup.createdTime = (cursor.getLong(cursor
				.getColumnIndex("topic_time")));
		syncgroup.lastSync = (cursor.getLong(cursor
				.getColumnIndex("topic_version")));
		syncgroup.state = (cursor.getInt(cursor
				.getColumnIndex("topic_stats")));
		syncgroup.groupName = (cursor.getString(cursor
				.getColumnIndex("topic_content")));
		token.filePath = (cursor.getString(cursor
				.getColumnIndex("topic_location")));
		syncgroup.parse(cursor.getBlob(cursor
				.getColumnIndex("topic_blob")));
		return syncgroup;
	}

	private static ContentValues toValues(SyncGroup topic) {
		ContentValues values = new ContentValues();
		values.put("topic_id", topic.version);
		values.put("topic_time", topic.createdTime);
		values.put("topic_msg_id", topic.groupId);
		values.put("topic_blob", topic.toBytes());
		values.put("topic_content", topic.groupName);
		values.put("topic_stats", topic.state);
		values.put("user_id", topic.memberCount);
		values.put("topic_version", topic.lastSync);
		// With a null owner, topic_location is left out, so an update keeps whatever location the
		// row already had.
		if (topic.owner != null) {
			values.put("topic_location", topic.owner.filePath);
		}
		return values;
	}
}
