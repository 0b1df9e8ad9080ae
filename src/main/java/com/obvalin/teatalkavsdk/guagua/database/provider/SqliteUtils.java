/*
 * Wraps ContentResolver calls against the com.obvalin.teatalkavsdk.guagua.user authority for
 * schema work. Raw SQL and table drops are passed as the selection of delete calls on the EXEC_SQL
 * and DROP_TABLE paths. Table and column checks query the Sqlite_master path. Most helpers return
 * quietly, or return false, when the resolver or table name is null.
 */
package com.obvalin.teatalkavsdk.guagua.database.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class SqliteUtils {

	public static final Uri execSqlUri = Uri.parse("content://"
			+ "com.obvalin.teatalkavsdk.guagua.user" + "/EXEC_SQL");
	public static final Uri dropTableUri = Uri.parse("content://"
			+ "com.obvalin.teatalkavsdk.guagua.user" + "/DROP_TABLE");

	public static void execSql(ContentResolver contentResolver, String sql) {
		if (contentResolver == null) {
			return;
		}
		// No arguments are bound, so the statement must be complete as written.
		execSqlWithArgs(contentResolver, sql, null);
	}

	public static void execSqlWithArgs(ContentResolver contentResolver,
			String sql, String[] args) {
		if (contentResolver == null) {
			return;
		}
		contentResolver.delete(execSqlUri, sql, args);
	}

	public static void dropTable(ContentResolver contentResolver, String table) {
		if (contentResolver == null || table == null) {
			return;
		}
		contentResolver.delete(dropTableUri, table, null);
	}

	public static void deleteRowsAt(ContentResolver contentResolver, String sql,
			String[] args, Uri uri) {
		if (contentResolver == null) {
			return;
		}
		contentResolver.delete(uri, sql, args);
	}

	public static Uri buildNotifyUri(String tableName) {
		return Uri.parse("content://" + "com.obvalin.teatalkavsdk.guagua.user" + "/"
				+ tableName + "?notify=true");
	}

	public static boolean hasTable(ContentResolver cr, String tableName) {
		Cursor integritesCursor = null;
		try {
			if (tableName == null || cr == null) {
				return false;
			}
			String rsSchemaSql = "type ='table' and name = ? ";
			try {
				integritesCursor = cr.query(buildNotifyUri("Sqlite_master"),
						null, rsSchemaSql, new String[] { tableName }, null);
				// The table name is bound as an argument. Any row returned means the table exists,
				// and a failed query counts as absent.
				return (integritesCursor != null && integritesCursor.getCount() > 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} finally {
			if (integritesCursor != null) {
				integritesCursor.close();
			}
		}
	}

	public static boolean hasTableAt(ContentResolver cr, String tableName,
			Uri uri) {
		Cursor integritesCursor = null;
		try {
			if (tableName == null || cr == null) {
				return false;
			}
			// Unlike hasTable, the name is placed directly in the selection, and the query goes to
			// the caller's URI.
			String rsSchemaSql = "type ='table' and name ='" + tableName + "' ";
			try {
				integritesCursor = cr.query(uri, null, rsSchemaSql, null, null);
				return (integritesCursor != null && integritesCursor.getCount() > 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} finally {
			if (integritesCursor != null) {
				integritesCursor.close();
			}
		}
	}

	public static boolean hasSqlMatch(ContentResolver contentResolver,
			String tableName, String sql) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(
					buildNotifyUri("Sqlite_master"),
					null,
					" name = ? and sql like ? ",
					new String[] { tableName, "%" + sql + "%" }, null);
			if (cursor != null) {
				boolean ret = cursor.moveToFirst();
				if (ret) {
					result = true;
				}
			}
		} catch (Exception e) {
			// a failed lookup counts as no match
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return result;
	}

	public static void addIntegerColumn(ContentResolver contentResolver,
			String tableName, String colmn, int defaultNum) {
		// Table t, column c and default 0 give ALTER TABLE t ADD COLUMN c INTEGER DEFAULT 0 ;.
		execSql(contentResolver, "ALTER TABLE " + tableName + " ADD COLUMN "
				+ colmn + " INTEGER DEFAULT " + defaultNum + " ;");
	}
}
