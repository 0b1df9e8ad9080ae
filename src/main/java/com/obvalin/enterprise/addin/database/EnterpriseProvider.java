/*
 * Content provider whose SQLiteDatabase is a static field, shared by the instance methods and by
 * the static helpers that EnterpriseDao calls directly. Its delete has three modes, chosen by the
 * uri's table: EXEC_SQL runs the where text as SQL, DROP_TABLE drops the table named in where, and
 * any other table gets an ordinary filtered delete.
 */
package com.obvalin.enterprise.addin.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obvalin.teatalk.database.SqlArguments;
import com.obvalin.teatalkavsdk.guagua.database.provider.BaseContentProvider;

public class EnterpriseProvider extends BaseContentProvider {

	protected static SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		return super.onCreate();
	}

	/**
	 * Errors are printed and swallowed, so callers cannot tell whether the statement ran.
	 */
	public static void execSql(String sql) {
		try {
			database.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * db is the table name. SQLiteDatabase.insert reports failure by returning -1, and that result
	 * is discarded.
	 */
	public static void insertValues(String db, ContentValues values) {
		database.insert(db, null, values);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return database;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return database;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SqlArguments request = new SqlArguments(uri, where, whereArgs);
		SQLiteDatabase db = getWritableDatabase();
		int base = 0;

		if (request.table.equals("EXEC_SQL")) {
			if (request.args == null) {
				db.execSQL(request.where);
			} else {
				db.execSQL(request.where, request.args);
			}
		} else if (request.table.equals("DROP_TABLE")) {

			// The raw where argument, not request.where, serves as the table name.
			String sql = "DROP TABLE " + where;
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				System.err.println(e);
				System.err.println("When DeleteTable got a Exception. sql: "
						+ sql);
				e.printStackTrace();
			}
		} else {
			base = db.delete(request.table, request.where, request.args);
			// Observers are notified only after an ordinary delete removes at least one row; the
			// two special modes always return 0.
			if (base > 0) {
				sendNotify(uri);
			}
		}
		return base;
	}
}
