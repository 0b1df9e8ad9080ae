/*
 * Implements ContentProvider create, read, update and delete over a SQLite database that
 * subclasses supply through getWritableDatabase and getReadableDatabase. Each call turns its URI
 * and selection into a table, a where clause and arguments with SqlArguments, then runs the
 * matching SQLiteDatabase call. When data changes, sendNotify tells observers of the URI, and
 * query cursors watch that same URI.
 */
package com.obvalin.teatalkavsdk.guagua.database.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.android.api.d.Logger;
import com.obvalin.teatalk.database.SqlArguments;

public abstract class BaseContentProvider extends ContentProvider {
	public static final String TAG = "BaseProvider";
	public static final String PARAMETER_NOTIFY = "notify";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments params = new SqlArguments(uri, selection, selectionArgs);
		int count = getWritableDatabase().delete(params.table, params.where,
				params.args);
		if (count > 0) {
			sendNotify(uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		SqlArguments params = new SqlArguments(uri, null, null);
		// The dir type is used when SqlArguments yields no where clause from the URI alone, and
		// the item type otherwise; for a table named users the first gives
		// vnd.android.cursor.dir/users.
		return TextUtils.isEmpty(params.where) ? "vnd.android.cursor.dir/"
				+ params.table : "vnd.android.cursor.item/"
				+ params.table;
	}

	protected void sendNotify(Uri uri) {
		String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
		// Observers are notified when the notify parameter is absent or exactly true;
		// ?notify=false, or any other value, suppresses the notification.
		if (notify == null || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int count = 0;
		SqlArguments params = new SqlArguments(uri);
		SQLiteDatabase db = getWritableDatabase();
		// All inserts share one transaction. A row whose insert throws is logged and skipped while
		// the rest still commit, and count includes only rows with a positive row id. Observers
		// are notified even when count is zero.
		db.beginTransaction();
		final int numValues = values.length;
		for (int i = 0; i < numValues; i++) {
			try {
				long rowId = db.insert(
						params.table, null,
						values[i]);
				if (rowId > 0) {
					count++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		sendNotify(uri);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		SqlArguments params = new SqlArguments(uri);
		SQLiteDatabase db = getWritableDatabase();
		if (db != null) {
			long id = db.insert(params.table, null, values);
			// Only a positive row id yields a result. The notification goes to the new row's URI,
			// so inserting row 5 into .../users notifies .../users/5.
			if (id > 0) {
				result = ContentUris.withAppendedId(uri, id);
				sendNotify(result);
			}
		}
		return result;
	}

	public abstract SQLiteDatabase getWritableDatabase();

	public abstract SQLiteDatabase getReadableDatabase();

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SqlArguments params = new SqlArguments(uri, selection, selectionArgs);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(params.table);
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		try {
			c = qb.query(db, projection, params.where, params.args,
					null, null, sortOrder);
			// Registering the request URI lets this cursor observe changes announced for it.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			Logger.error(TAG,"BaseProvider query is error "
					+ uri.getAuthority());
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		SqlArguments params = new SqlArguments(uri, selection, selectionArgs);
		SQLiteDatabase db = getWritableDatabase();
		try {
			count = db.update(params.table, values,
					params.where, params.args);
			if (count > 0) {
				sendNotify(uri);
			}
		} catch (Exception e) {
			Logger.error(TAG,"BaseProvider update is error "
					+ uri.getAuthority());
		}
		return count;
	}
}
