/*
 * Defines the schema created when the file is new: settings, a task queue, sessions and session
 * info, emoticons with recent and owned packages, groups and group membership, favorites, session
 * themes, a call log, contact backup, cloud, favorite and RCS contact tables, social comments and
 * topics, notifications, phone-number maps and an enterprise address book. Only settings uses
 * plain CREATE TABLE, and every other statement has IF NOT EXISTS. No upgrade steps are defined,
 * so these statements are the whole schema.
 */
package com.obvalin.teatalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MainDatabaseHelper extends BaseDatabaseHelper {

	/**
	 * Uses the schema version 1 fixed by BaseDatabaseHelper; dbName chooses which file this schema
	 * is created in.
	 */
	public MainDatabaseHelper(Context context, String dbName) {
		super(context, dbName);
	}

	/**
	 * Left empty; with the version fixed at 1 by the base constructor, there is no version step to
	 * handle here.
	 */
	@Override
	public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs once inside onCreate on a new file. The emoticon table's e_id is an autoincrement
	 * primary key, so inserts that omit it get a fresh id. package_id and file_id have no unique
	 * constraint, so keeping one row per pair is up to the caller. emoticon_my repeats the column
	 * list of emoticon_shop in CoreDatabaseHelper, and a column added to one list is not added to
	 * the other. Several tables, such as group_mapping, session_info and sys_contacts_backup, have
	 * no key at all and accept duplicate rows.
	 */
	@Override
	public void createTables(SQLiteDatabase db) {
		// 全局的设置表
		db.execSQL("CREATE TABLE settings (setting_key TEXT PRIMARY KEY,setting_value TEXT);");

		// 创建本地的任务队列表
		db.execSQL("CREATE TABLE IF NOT EXISTS task_queue (task_id TEXT,"
				+ "task_type INTEGER," + "task_content BLOB );");

		// 创建会话表
		db.execSQL("CREATE TABLE IF NOT EXISTS session (" + "session_id TEXT,"
				+ "peerid INT64," + "mobile_number TEXT,"
				+ "session_type INTEGER," + "name TEXT," + "user_ids TEXT,"
				+ "is_top INTEGER," + "is_show INTEGER DEFAULT 1" +
				" );");

		// 创建表情表
		db.execSQL("CREATE TABLE IF NOT EXISTS emoticon ("
				+ "e_id  INTEGER PRIMARY KEY autoincrement,"
				+ "width  INTEGER," + "height INTEGER," + "local  INTEGER,"
				+ "status  INTEGER," + "package_id INT64,"
				+ "package_token TEXT," + "file_size INTEGER,"
				+ "icon_size INTEGER," + "path TEXT," + "icon_path TEXT,"
				+ "file_id TEXT," + "icon_id TEXT);");
		// 创建最近使用表情表
		db.execSQL("CREATE TABLE IF NOT EXISTS emoticon_recent ("
				+ "e_id  INTEGER PRIMARY KEY autoincrement,"
				+ "gif_shop  INTEGER," + "last_use_time INT64,"
				+ "package_token TEXT," + "file_size INTEGER,"
				+ "file_id TEXT," + "smile_code TEXT);");

		// 创建个人的表情包信息表
		db.execSQL("CREATE TABLE IF NOT EXISTS emoticon_my ("
				+ "sequence  INT64," + "version INT64," + "progress  INTEGER,"
				+ "status INTEGER," + "payType TEXT," + "isNew INTEGER,"
				+ "id INT64," + "size INT64, " + "price TEXT,"
				+ "descProgress INTEGER," + "hasUpload INTEGER,"
				+ "panelNorthPath TEXT," + "panelSelectPath TEXT,"
				+ "panelThumbPath TEXT," + "descImgPath TEXT,"
				+ "localSequence INTEGER," + "isOrdered INTEGER,"
				+ "path TEXT," + "downloadIndex INTEGER,"
				+ "blocksize INTEGER," + "name TEXT," + "token TEXT,"
				+ "description TEXT," + "developers TEXT," + "thumbPath  TEXT,"
				+ "thumbid TEXT," + "thumbsize INTEGER,"
				+ "descimageid TEXT," + "descimagesize INTEGER);");

		// 群关系表
		db.execSQL("CREATE TABLE IF NOT EXISTS group_mapping (group_id INT64,user_id INT64);");
		// 群组表
		db.execSQL("CREATE TABLE IF NOT EXISTS RCSGroup (" +
						"group_id INT64 PRIMARY KEY," +
						"group_name TEXT," +
						"group_max_count INTEGER," +
						"group_version INT64," +
						"group_creator_id INT64," +
						"group_message_type INTEGER," +
						"group_is_top INTEGER);"
		);

		/**
		 * 收藏
		 */
		db.execSQL("CREATE TABLE IF NOT EXISTS favorite_msg(msg_id TEXT PRIMARY KEY,key INT64,insert_time INT64,message_value BLOB,sync_server INTEGER);");

		// 会话主题表
		db.execSQL("CREATE TABLE IF NOT EXISTS session_theme (" +
						"id  INTEGER PRIMARY KEY autoincrement," +
						"theme_id INT64," +
						"user_id INT64," +
						"token TEXT," +
						"name TEXT," +
						"status INTEGER," +
						"is_inner INTEGER," +
						"theme_path TEXT," +
						"icon_path TEXT," +
						"md5 TEXT" +
						");"
		);

		// 会话信息表
		db.execSQL("CREATE TABLE IF NOT EXISTS session_info (peer_id INT64,unread_count INTEGER,max_sequence INT64,status INTEGER);");

		/**
		 * calllog表
		 */
		db.execSQL("CREATE TABLE IF NOT EXISTS calllog ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "number TEXT," + "date LONG,"
				+ "duration INTEGER,"
				+ "type INTEGER,"
				+ "countryiso TEXT,"
				+ "voicemail_uri TEXT,"
				+ "geocoded_location TEXT,"
				+ "name TEXT,"
				+ "numbertype TEXT,"
				+ "numberlabel TEXT,"
				+ "lookup_uri TEXT,"
				+ "matched_number TEXT,"
				+ "normalized_number TEXT,"
				+ "photo_id LONG,"
				+ "formatted_number TEXT,"
				+ "is_read INTEGER,"
				+ "base_call_type INTEGER DEFAULT 0,"
				+ "user_id TEXT," + "fetion_id TEXT);");
		// 系统联系人备份表
		db.execSQL("CREATE TABLE IF NOT EXISTS sys_contacts_backup ("
				+ "contact_id INT64," + "sys_key TEXT);");
		// 同步到云端的系统通讯录表
		db.execSQL("CREATE TABLE IF NOT EXISTS cloud_contacts ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "cloud_key TEXT," + "contact_data BLOB,"
				+ "contact_status INTEGER);");

		// rcs优先的联系人表
		db.execSQL("CREATE TABLE IF NOT EXISTS rcs_contact (" +
				"contact_id INT64 DEFAULT -1 ," +
				// 电话本信息
				"mobile_num TEXT," + // 手机号码
				"phone_book_name TEXT," + "phone_book_pinyin TEXT," +
				// RCS信息
				"user_id INT64," + "rcs_name TEXT," +
				"rcs_pinyin TEXT," + "rcs_data BLOB," + "rcs_avatar TEXT," +
				// 电话本数据
				"phone_book_data BLOB," +
				// 联系人激活状态
				"active_status INTEGER," + "is_black INTEGER);");

		// 收藏联系人表
		db.execSQL("CREATE TABLE IF NOT EXISTS favor_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_key TEXT," + "phone_no TEXT, " + "sync_status INTEGER );");

		// 社交联系人的封面数据
		db.execSQL("CREATE TABLE IF NOT EXISTS social_contact (user_id  INT64 PRIMARY KEY,user_cover  BLOB);");

		// 动态评论数据表
		db.execSQL("CREATE TABLE IF NOT EXISTS social_comment (" +
						"comment_id  INT64 PRIMARY KEY," +
						"comment_type  INTEGER," +
						"from_id  INT64," +
						"to_id  INT64," +
						"topic_id  INT64," +
						"comment_time  INT64," +
						"comment_content TEXT," +
						"is_read INTEGER," +
						"is_delete INTEGER);"
		);
		
		// 好友动态主题ID表
		db.execSQL("CREATE TABLE IF NOT EXISTS social_topic (topic_id  INT64 PRIMARY KEY," +
				"topic_version  INT64);");

		// 动态消息详情列表
		db.execSQL("CREATE TABLE IF NOT EXISTS social_topic_info (topic_msg_id TEXT,topic_id INT64,"
				+ "user_id  INT64," + "topic_content  TEXT," + "topic_time  INT64," + "topic_version  INT64,"
				+ "topic_location  TEXT," + "topic_blob  BLOB," + "topic_stats  INTEGER);");

		// 名片或好友请求的通知
		db.execSQL("CREATE TABLE IF NOT EXISTS social_contact_notify (message_id TEXT,from_id INT64,"
				+ "notify_type INTEGER,notify_status INTEGER,notify_datetime INT64,rcs_name TEXT,notify_read INTEGER);");

		// item_id is the only key. time is stored as TEXT, so any ORDER BY on it compares strings
		// rather than numbers.
		db.execSQL("CREATE TABLE IF NOT EXISTS notify_contacts (item_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "phone_number TEXT," + "user_id INT64,"
						+ "view_state INTEGER," + "time TEXT);"
		);

		// 本地号码
		db.execSQL("CREATE TABLE IF NOT EXISTS phonenumber_map (phone_number TEXT,"
				+ "user_id INT64," + "active_status INTEGER);");

		// 联系人版本表
		db.execSQL("CREATE TABLE IF NOT EXISTS phone_version (phone_number TEXT,"
				+ "contact_id INT64 ," + "contact_version INT64);");

		// There is no key or unique constraint: one contact_id can map to several md5_key values,
		// and inserting the same pair twice stores two rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS phonebook_mapping (" +
				"contact_id INT64," + "md5_key TEXT);");

		// SQLite does not enforce declared lengths: VARCHAR(11) gets TEXT affinity and accepts
		// longer values, and SMALLINT gets INTEGER affinity with the full 64-bit range. id has no
		// key constraint, so duplicate ids are stored.
		db.execSQL("CREATE TABLE IF NOT EXISTS enterprize_addrbook (id INT64,mobile_num VARCHAR(11)," +
				"name VARCHAR,pinyin VARCHAR,email VARCHAR,duty VARCHAR,portrait VARCHAR,parent_id INT64,type SMALLINT" +
				",mood VARCHAR,expression VARCHAR,gender VARCHAR,pinyins VARCHAR,version INT64);");
	}
}
