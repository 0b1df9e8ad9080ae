/*
 * Defines the core client schema, created once when the database file is new: an active-user
 * table, two key/value tables with the same layout, an emoticon shop table and the active_region
 * table.
 */
package com.obvalin.teatalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 客户端数据库核心模块，所有核心数据库操作都放在这部分
 */
public class CoreDatabaseHelper extends BaseDatabaseHelper {

	public CoreDatabaseHelper(Context context, String dbName) {
		super(context, dbName);
	}

	/**
	 * Empty, so nothing runs on a version change.
	 */
	@Override
	public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The first three statements use plain CREATE TABLE, which throws if the table already exists;
	 * they rely on this method running only from onCreate on a new database. The active_region
	 * statement must stay identical to the one ActiveRegionDao passes when it finds the table
	 * missing.
	 */
	@Override
	public void createTables(SQLiteDatabase db) {
		// 激活用户表
		db.execSQL("CREATE TABLE activeuser (" + "user_id INT64,"
				+ "pwd_str TEXT," + "mobile_num TEXT," + "pwd TEXT,"
				+ "token TEXT," + "user_name TEXT," + "status INTEGER);");

		// 全局的设置表
		db.execSQL("CREATE TABLE settings (setting_key TEXT PRIMARY KEY,setting_value TEXT);");
		// setting_key is the primary key, so each key holds at most one value; a second insert
		// with the same key fails unless a conflict strategy replaces the row.
		db.execSQL("CREATE TABLE avatar_index (setting_key TEXT PRIMARY KEY,setting_value TEXT);");

		// 创建表情商场表
		db.execSQL("CREATE TABLE IF NOT EXISTS emoticon_shop ("
				+ "sequence  INT64," + "version INT64," + "progress  INTEGER,"
				+ "status INTEGER," + "payType TEXT," + "isNew INTEGER,"
				+ "id INT64," + "size INT64, " + "price TEXT,"
				+ "descProgress INTEGER," + "hasUpload INTEGER,"
				+ "panelNorthPath TEXT," + "panelSelectPath TEXT,"
				+ "panelThumbPath TEXT," + "descImgPath TEXT,"
				+ "localSequence INTEGER," + "isOrdered INTEGER,"
				+ "path TEXT," + "downloadIndex INTEGER,"
				+ "blocksize INTEGER," + "name TEXT," + "token TEXT,"
				+ "description TEXT," + "developers  TEXT," +
				// 预览图
				"thumbPath TEXT," + "thumbid TEXT," + "thumbsize INTEGER,"
				+ "descimageid TEXT," + "descimagesize INTEGER);");

		// 已激活地区列表
		db.execSQL("CREATE TABLE IF NOT EXISTS active_region ("
				+ "region_abbr TEXT," + "region_name TEXT ,"
				+ "region_name_english TEXT ,"
				+ "region_dial_prefix TEXT,region_isenabled INTEGER );");
	}
}
