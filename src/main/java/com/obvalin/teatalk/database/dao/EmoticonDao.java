/*
 * Stores TransferTask objects as emoticon rows through EmoticonContract.CONTENT_URI and reads them
 * back. toContentValues and fromCursor are the two halves of one column mapping, such as retry
 * count to status and the paused flag to local as 1 or 0, so a change to one must be mirrored in
 * the other. saveEmoticon updates or inserts by package_id and file_id. insertAll appends without
 * checks, updateStatus and resetStatus rewrite status, deleteByPackage removes rows, and
 * findByFileId loads one task.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.android.api.d.Logger;
import com.obvalin.teatalk.database.contract.EmoticonContract;
import com.obvalin.teatalk.conversation.TransferTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 针对表情表的操作类
 */
public class EmoticonDao {
	private static final String TAG = "EmoticonDAO";

	/**
	 * e_id is not written, so its value on insert is left to the table.
	 */
	private static ContentValues toContentValues(TransferTask task) {
		ContentValues values = new ContentValues();
		values.put("width", task.getWidth());
		values.put("height", task.getHeight());
		values.put("status", task.getRetryCount());
		values.put("local",
				task.isPaused() ? 1 : 0);
		values.put("package_id", task.getTaskId());
		values.put("file_id", task.getRemoteFileName());
		values.put("file_size", task.getFileSize());
		values.put("package_token", task.getSessionKey());
		values.put("path", task.getRemoteUrl());
		values.put("icon_path", task.getLocalUrl());
		values.put("icon_id", task.getLocalFileName());
		values.put("icon_size", task.getMediaType());
		return values;
	}


	/**
	 * Reads the row the cursor is positioned on; the caller moves the cursor. e_id is read into
	 * setStatus, while the status column goes to the retry count, mirroring toContentValues.
	 */
	private static TransferTask fromCursor(Cursor cursor) {
		TransferTask task = new TransferTask();
		task.setStatus(cursor.getInt(cursor.getColumnIndex("e_id")));
		task.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
		task.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
		task.setRetryCount(cursor.getInt(cursor.getColumnIndex("status")));
		task.setTaskId(cursor.getLong(cursor.getColumnIndex("package_id")));
		task.setRemoteUrl(cursor.getString(cursor.getColumnIndex("path")));
		task.setRemoteFileName(cursor.getString(cursor.getColumnIndex("file_id")));
		task.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
		task.setLocalUrl(cursor.getString(cursor.getColumnIndex("icon_path")));
		task.setLocalFileName(cursor.getString(cursor.getColumnIndex("icon_id")));
		task.setMediaType(cursor.getInt(cursor.getColumnIndex("icon_size")));
		task.setSessionKey(cursor.getString(cursor.getColumnIndex("package_token")));
		task.setPaused(cursor.getInt(cursor.getColumnIndex("local")) != 0 ? true : false);
		return task;
	}


	/**
	 * <p>Description: 保存表情对像，已存在则更新，否则插入 </p>
	 *
	 * @param cr
	 * @param task
	 */

	public static void saveEmoticon(ContentResolver cr, TransferTask task) {
		String where = "package_id=? and file_id=?";
		String[] selectArgs = new String[]{String.valueOf(task.getTaskId()), task.getRemoteFileName()};
		Cursor c = cr.query(EmoticonContract.CONTENT_URI, null, where, selectArgs, null);
		ContentValues values = toContentValues(task);

		// A match updates every row with that package_id and file_id pair; with no match, a new
		// row is inserted.
		if (c.getCount() > 0) {
			cr.update(EmoticonContract.CONTENT_URI, values, where, selectArgs);
			Logger.info(TAG, "update.....");
		} else {
			cr.insert(EmoticonContract.CONTENT_URI, values);
			Logger.info(TAG, "insert.....");
		}
		c.close();
	}

	/**
	 * Matches on file_id alone, so rows with that file under different packages all change.
	 * Returns the number of rows updated, 0 when none match.
	 */
	public static int updateStatus(ContentResolver cr, String filename, int status) {
		String where = "file_id=?";
		String[] selectargs = {filename};
		ContentValues values = new ContentValues();
		values.put("status", status);
		return cr.update(EmoticonContract.CONTENT_URI, values, where, selectargs);

	}

	public static void insertAll(ContentResolver cr, List<TransferTask> tasks) {
		// An empty list makes no resolver call.
		if (tasks.size() > 0) {
			ContentValues[] contentValues = new ContentValues[tasks.size()];
			for (int i = 0; i < tasks.size(); i++) {
				contentValues[i] = toContentValues(tasks.get(i));
			}
			cr.bulkInsert(EmoticonContract.CONTENT_URI, contentValues);
		}
	}

	public static void deleteByPackage(ContentResolver cr, List<TransferTask> tasks) {
		if (tasks == null || tasks.size() <= 0) {
			return;
		}
		// Only the first task's package id is used. For example, package 7 with files a and b
		// gives the where clause package_id=? or (package_id=? and file_id in (?,?)) with args 7,
		// -1, a, b. This removes every row of package 7 plus rows under package -1 with those file
		// ids.
		long id = tasks.get(0).getTaskId();
		List<String> selectAgs = new ArrayList<String>();
		selectAgs.add(String.valueOf(id));
		selectAgs.add("-1");
		StringBuilder builder = new StringBuilder();
		for (TransferTask task : tasks) {
			builder.append("?").append(",");
			selectAgs.add(String.valueOf(task.getRemoteFileName()));
		}
		// Drops the trailing comma; the early return guarantees at least one placeholder.
		builder.delete(builder.length() - 1, builder.length());
		StringBuilder where = new StringBuilder();
		where.append("package_id").append("=?")
				.append(" or (")
				.append("package_id").append("=?")
				.append(" and ")
				.append("file_id")
				.append(" in (").append(builder.toString()).append(")").append(")");
		cr.delete(EmoticonContract.CONTENT_URI, where.toString(), selectAgs.toArray(new String[selectAgs.size()]));

	}

	/**
	 * <p>
	 * Description: 通过remote file name 找到一个传输任务
	 * </p>
	 *
	 * @param cr
	 * @param fileName
	 * @return TransferTask
	 */
	public static TransferTask findByFileId(ContentResolver cr, String fileName) {
		String where = "file_id=?";
		String[] selectAgrs = new String[]{fileName};
		Cursor cursor = cr.query(EmoticonContract.CONTENT_URI, null, where, selectAgrs,
				null);
		TransferTask task = null;
		try {
			// With several matches the last row wins, and with none the result is null. Any
			// exception, including one from a null cursor, is logged, and the task built so far is
			// returned.
			while (cursor.moveToNext()) {
				task = fromCursor(cursor);
			}
		} catch (Exception e) {
			Logger.error(TAG, "query error........");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return task;
	}

	/**
	 * <p>
	 * Description: 重置所有状态
	 * </p>
	 *
	 * @param cr void
	 */
	public static void resetStatus(ContentResolver cr) {
		// Only rows whose status is 1 are set to 3; rows with any other status are untouched.
		String where = "status=?";
		String[] selectAgrs = new String[]{String
				.valueOf(1)};
		ContentValues values = new ContentValues();
		values.put("status", 3);
		cr.update(EmoticonContract.CONTENT_URI, values, where, selectAgrs);
	}


}
