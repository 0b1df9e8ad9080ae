/*
 * Moves enterprise address-book rows between two stores reached through content uris: a local
 * table and a memory table, both named enterprize_addrbook. Writes usually go to both, but email,
 * duty, expression, gender and version go only to the local table and activity only to the memory
 * table. restoreFromLocal refills the memory table from the local one when no company row exists
 * there, then adds letter index rows. listEmployees, queryCompany and getContactById read only the
 * memory table, and the type column tells company, department, employee and letter rows apart.
 */
package com.obvalin.enterprise.addin.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.api.pinyin.PinyinConverter;
import com.obvalin.enterprise.addin.data.model.EnterpriseContact;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.Contact;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class EnterpriseDao {

	/**
	 * With an EXEC_SQL or DROP_TABLE path, EnterpriseProvider.delete treats the where argument as
	 * a whole SQL statement or as a table name, not as a filter.
	 */
	public final static Uri localExecSqlUri = Uri
			.parse("content://com.obvalin.teatalkavsdk.guagua.user/EXEC_SQL");
	public final static Uri localDropTableUri = Uri
			.parse("content://com.obvalin.teatalkavsdk.guagua.user/DROP_TABLE");
	public final static Uri memExecSqlUri = Uri
			.parse("content://com.obvalin.enterprise.addin.mem/EXEC_SQL");
	public final static Uri memDropTableUri = Uri
			.parse("content://com.obvalin.enterprise.addin.mem/DROP_TABLE");

	/**
	 * 拨号键盘数字与字母对应表
	 */
	private static char[][] keypadChars = { { '0' }, { '1' },
			{ '2', 'a', 'b', 'c' }, { '3', 'd', 'e', 'f' },
			{ '4', 'g', 'h', 'i' }, { '5', 'j', 'k', 'l' },
			{ '6', 'm', 'n', 'o' }, { '7', 'p', 'q', 'r', 's' },
			{ '8', 't', 'u', 'v' }, { '9', 'w', 'x', 'y', 'z' } };

	/**
	 * 从本地数据库恢复企业通讯录信息到内存库。
	 */
	public static void restoreFromLocal(ContentResolver cr) {
		log("resotreFromLocal ");
		long start = System.currentTimeMillis();
		// Any company row in memory counts as already restored, so a second call does not add
		// duplicate rows.
		if (!isMemDbEmpty()) {
			log("resotreFromLocal not empty");
			return;
		}
		String[] cols = { "id", "mobile_num", "name", "pinyin", "portrait",
				"parent_id", "type", "mood" };
		Cursor cursor = cr.query(EnterpriseUris.localUri, cols, null, null,
				null);
		log("resotreFromLocal  read:" + (System.currentTimeMillis() - start));
		if (cursor == null) {
			log("resotreFromLocal no table");
			return;
		}
		int count = cursor.getCount();
		if (count <= 0) {
			cursor.close();
			log("resotreFromLocal 0");
			return;
		}
		// One ContentValues is reused for every row, and each pass puts all nine keys, so nothing
		// from the previous row survives. activity is set to 0 because the local query does not
		// read that column.
		ContentValues values = new ContentValues(9);
		while (cursor.moveToNext()) {
			values.put("id", cursor.getLong(0));
			values.put("mobile_num", cursor.getString(1));
			values.put("name", cursor.getString(2));
			values.put("pinyin", cursor.getString(3));
			values.put("portrait", cursor.getString(4));
			values.put("parent_id", cursor.getLong(5));
			values.put("type", cursor.getShort(6));
			values.put("mood", cursor.getString(7));
			values.put("activity", 0);
			// Inserts straight into EnterpriseProvider's static database, going around the content
			// resolver, so no change notification is sent from here.
			EnterpriseProvider.insertValues("enterprize_addrbook", values);
			log("resotreFromLocal " + cursor.getLong(0) + " "
					+ cursor.getString(1) + " " + cursor.getString(2) + " "
					+ cursor.getString(3) + " " + cursor.getString(4) + " "
					+ cursor.getLong(5) + " " + cursor.getShort(6) + " "
					+ cursor.getString(7));
		}
		cursor.close();
		// Letter index rows are added only after a non-empty restore; each early return above
		// skips them.
		appendLetterRows();
		long end = System.currentTimeMillis();
		log("resotreFromLocal " + count + " mem:" + (end - start));
	}

	/**
	 * 清空本地和内存数据库企业通讯录信息。
	 */
	public static void truncateAll(ContentResolver cr) {
		// Each call sends a whole DELETE statement as the where text of an EXEC_SQL uri, so it
		// clears every row, letter rows included.
		cr.delete(localExecSqlUri, "DELETE FROM enterprize_addrbook", null);
		cr.delete(memExecSqlUri, "DELETE FROM enterprize_addrbook", null);
		log("truncate ");
	}

	/**
	 * 删除本地数据库企业通讯录信息。
	 */
	public static void truncateLocal(ContentResolver cr) {
		cr.delete(localExecSqlUri, "DELETE FROM enterprize_addrbook", null);
		log("truncateLocal ");
	}

	/**
	 * 删除内存数据库企业通讯录信息。
	 */
	public static void truncateMem(ContentResolver cr) {
		cr.delete(memExecSqlUri, "DELETE FROM enterprize_addrbook", null);
		log("truncateMem ");
	}

	/**
	 * 批量插入通讯录记录到本地数据库。
	 */
	public static void bulkInsertLocal(ContentResolver cr,
			ContentValues[] values) {
		// The insert is timed only for the log, and the logged count is the array length.
		long start = System.currentTimeMillis();
		cr.bulkInsert(EnterpriseUris.localUri, values);
		long end = System.currentTimeMillis();
		log("bultInsertLocal " + values.length + " local:" + (end - start));
	}

	/**
	 * 批量插入通讯录记录到内存数据库。
	 */
	public static void bulkInsertMem(ContentResolver cr, ContentValues[] values) {
		long start = System.currentTimeMillis();
		cr.bulkInsert(EnterpriseUris.memUri, values);
		long end = System.currentTimeMillis();
		log("bultInsertMem " + values.length + " mem:" + (end - start));
	}

	/**
	 * 删除内存数据库和本地数据库的对应联系人记录，会影响此联系人的所有部门关系。
	 */
	public static void removeById(ContentResolver cr, Long id) {
		// An id of 0 is skipped. Otherwise the id is bound as text, and the local table is
		// filtered before the memory table.
		if (id != 0) {
			cr.delete(EnterpriseUris.localUri, "id=?",
					new String[] { Long.toString(id) });
			cr.delete(EnterpriseUris.memUri, "id=?",
					new String[] { Long.toString(id) });
			log("remove " + id);
		}
	}

	/**
	 * 首字母大写。
	 */
	private static String capitalizeFirst(String str) {
		if (str == null) {
			return null;
		}
		int strLen = str.length();
		// Only an ASCII lowercase first letter changes: "zhang" becomes "Zhang". "Zhang", "", and
		// strings starting with a digit or a Chinese character come back unchanged.
		if (strLen > 0) {
			char chr = str.charAt(0);
			if (chr >= 'a' && chr <= 'z') {
				String upper = str.substring(0, 1).toUpperCase();
				// A one-letter string comes back as just the upper-cased letter, e.g. "a" gives
				// "A".
				return strLen > 1 ? (upper + str.substring(1)) : upper;
			}
		}
		return str;
	}

	/**
	 * 更新内存数据库和本地数据库联系人信息，当非null时才更新。
	 */
	public static void updateRow(ContentResolver cr, long id,
			String mobileNum, String name, String pinyin, String email,
			String duty, String portrait, long deptId, short role)
	{
		ContentValues values = new ContentValues();
		if (mobileNum != null) {
			values.put("mobile_num", mobileNum);
		}
		if (name != null) {
			values.put("name", name);
		}
		if (pinyin != null) {
			values.put("pinyin", capitalizeFirst(pinyin));
		}
		if (portrait != null) {
			values.put("portrait", portrait);
		}
		// deptId is left out only when it equals INVALID_ID (-2), and role only when it lies
		// outside 1 to 4. So role 0 leaves type unchanged, while role 3 sets it.
		if(EnterpriseUris.isValidId(deptId)) {
			values.put("parent_id", deptId);
		}
		if(EnterpriseUris.isValidType(role)) {
			values.put("type", role);
		}

		cr.update(EnterpriseUris.memUri, values, "id=?",
				new String[] { Long.toString(id) });

		// email and duty are added after the memory update, so only the local table gets them. The
		// local row also gets every column already sent to memory.
		if (email != null) {
			values.put("email", email);
		}
		if (duty != null) {
			values.put("duty", duty);
		}
		cr.update(EnterpriseUris.localUri, values, "id=?",
				new String[] { Long.toString(id) });
		log("updateRow " + id + " " + name);
	}

	/**
	 * 更新内存和本地数据库联系人详细信息，当非null时才更新。
	 */
	public static void updateDetail(ContentResolver cr, long id,
			String mobileNum, String name, String mood, String expression,
			String gender, String portrait, String pinyin, long version,
			byte activity) {
		ContentValues values = new ContentValues();
		if (mobileNum != null) {
			values.put("mobile_num", mobileNum);
		}
		if (name != null) {
			values.put("name", name);
		}
		if (pinyin != null) {
			values.put("pinyin", capitalizeFirst(pinyin));
		}
		if (mood != null) {
			values.put("mood", mood);
		}
		if (portrait != null) {
			values.put("portrait", portrait);
		}
		// activity is always written, but only to the memory table; it is removed before the local
		// update.
		values.put("activity", activity);
		cr.update(EnterpriseUris.memUri, values, "id=?",
				new String[] { Long.toString(id) });

		values.remove("activity");
		if (expression != null) {
			values.put("expression", expression);
		}
		if (gender != null) {
			values.put("gender", gender);
		}
		// expression and gender (when non-null) and version (always) go only to the local table.
		values.put("version", version);
		cr.update(EnterpriseUris.localUri, values, "id=?",
				new String[] { Long.toString(id) });
		log("updateDetail " + id + " " + name);

	}

	/**
	 * 构造ContentValues，用于向本地或者内存数据库中插入数据。
	 */
	public static ContentValues buildFullValues(long id, String mobileNum,
			String name, String pinyin, String email, String duty,
			String portrait, long deptId, short role)
	{
		// Every column is put even when null, so an insert stores an explicit NULL. pinyin gets
		// its first letter capitalised, as in the update methods.
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("mobile_num", mobileNum);
		values.put("name", name);
		values.put("pinyin", capitalizeFirst(pinyin));
		values.put("email", email);
		values.put("duty", duty);
		values.put("portrait", portrait);
		values.put("parent_id", deptId);
		values.put("type", role);
		return values;
	}
	
	/**
	 * 构造内存数据库联系人的ContentValues，用于向内存数据库中插入数据。
	 */
	public static ContentValues buildBriefValues(long id, String mobileNum,
			String name, String pinyin, String portrait, long deptId, short role)
	{
		// Same as buildFullValues but without email and duty, the two columns the update methods
		// write only locally.
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("mobile_num", mobileNum);
		values.put("name", name);
		values.put("pinyin", capitalizeFirst(pinyin));
		values.put("portrait", portrait);
		values.put("parent_id", deptId);
		values.put("type", role);
		return values;
	}

	/**
	 * 获取所属企业信息。
	 */
	public static CompanyInfo queryCompany(ContentResolver cr) {
		String[] projection = { "id", "name" };
		String selection = "type=?";
		String[] selectionArgs = new String[] { String.valueOf(EnterpriseUris.LEVEL_COMPANY) };

		// Takes the first row whose type is LEVEL_COMPANY (1). With several such rows, which one
		// comes first is not fixed, because no sort order is given.
		Cursor cursor = cr.query(EnterpriseUris.memUri, projection, selection,
				selectionArgs, null);
		if (cursor == null) {
			log("getCompany null");
			return null;
		}
		// null comes back both when no cursor is returned and when no company row exists, so
		// callers cannot tell the two apart.
		if (!cursor.moveToNext()) {
			cursor.close();
			log("getCompany emp");
			return null;
		}
		CompanyInfo info = new CompanyInfo();
		info.id = cursor.getLong(0);
		info.name = cursor.getString(1);
		cursor.close();
		log("getCompany " + info.id + " " + info.name);
		return info;
	}

	/**
	 * 判断所属企业信息是否为空。
	 */
	public static boolean isMemDbEmpty() {
		// Uses the application-wide resolver from CoreContext. The table counts as empty when it
		// has no company row, even if other rows exist.
		CompanyInfo info = queryCompany(CoreContext.getInstance().getContext()
				.getContentResolver());
		if (info == null) {
			log("isMemDBEmpty true");
			return true;
		} else {
			log("isMemDBEmpty false");
			return false;
		}
	}

	/**
	 * 获取整个企业通讯录信息，跳过 withoutOrgIds 中的 id。
	 */
	public static List<EnterpriseContact> listEmployees(ContentResolver contentResolver, boolean withDept, List<Long> withoutOrgIds) {
		long start = System.currentTimeMillis();
		String selection = "";
		if (withDept) {
			selection += "type=" + String.valueOf(EnterpriseUris.LEVEL_DEPT)
					+ " OR ";
		}
		// 借助选择条件拼入 GROUP BY 子句
		selection += "type=" + String.valueOf(EnterpriseUris.LEVEL_EMP) + ") ";
		// With withDept true the selection reads "type=2 OR type=3) GROUP BY (id". The extra
		// parentheses balance only if the provider wraps the selection in parentheses. The query
		// then groups rows by id, so an id listed several times comes back once.
		selection += "GROUP BY (id";
		String[] selectionArgs = null;

		String[] projection = { "id", "mobile_num", "name", "portrait",
				"type", "mood" };
		// type DESC puts employees (3) before departments (2), each group sorted by pinyin.
		String sortOrder = "type DESC, pinyin ASC";
		Cursor cursor = contentResolver.query(EnterpriseUris.memUri, projection, selection, selectionArgs, sortOrder);
		if (cursor == null) {
			log("getAllEnterpriseEmp return null");
			return null;
		}
		final List<EnterpriseContact> mEmployees = new ArrayList<EnterpriseContact>();
		while (cursor.moveToNext()) {
			// Cursor columns follow the projection order, which matches the constructor's
			// parameters: id, mobile number, name, portrait, type, mood.
			EnterpriseContact employee = new EnterpriseContact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getShort(4), cursor.getString(5));
			if (withoutOrgIds != null) {
				// indexOf boxes the id to Long and compares by value, scanning the whole exclusion
				// list once per row.
				if (withoutOrgIds.indexOf(employee.getId()) >= 0) {
					continue;
				}
			}
			mEmployees.add(employee);
		}
		cursor.close();
		long end = System.currentTimeMillis();
		log("getAllEnterpriseEmp " + withDept + " mem:" + (end - start));
		return mEmployees;
	}

	/**
	 * 查看内存数据库中是否存在某个Id的联系人。
	 */
	public static boolean isIdExist(ContentResolver cr, long id) {
		// Only parent_id is read; the answer depends only on whether any row matches. A null
		// cursor also gives false.
		String[] projection = { "parent_id" };

		String selection = "id=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };

		Cursor cursor = cr.query(EnterpriseUris.memUri, projection, selection,
				selectionArgs, null);
		if (cursor == null) {
			log("isIDExist false");
			return false;
		}
		if (!cursor.moveToNext()) {
			cursor.close();
			log("isIDExist false");
			return false;
		}
		cursor.close();
		log("isIDExist true");
		return true;
	}

	/**
	 * 插入数据到本地数据库。
	 */
	public static void insertLocal(ContentResolver contentResolver,
			ContentValues cv) {
		contentResolver.insert(EnterpriseUris.localUri, cv);
		log("insertValueLocal ");
	}

	/**
	 * 插入数据到内存数据库。
	 */
	public static void insertMem(ContentResolver contentResolver,
			ContentValues cv) {
		contentResolver.insert(EnterpriseUris.memUri, cv);
		log("insertValueMem ");
	}

	/**
	 * 通过 EnterpriseProvider 追加 A-Z 及 '{' 的字母索引行，id 从 -2 起递减。
	 */
	public static void appendLetterRows() {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ{";

		// Ids run from -2 down to -28 across the 27 characters. For example, i=0 gives "INSERT ...
		// VALUES (-2, 'A', 'A', 4)" and '{' gets -28. '{' follows 'Z' in ASCII, so it sorts after
		// every letter in pinyin order.
		long id = -2;
		for (int i = 0, len = abc.length(); i < len; ++i) {
			String newId = abc.substring(i, i + 1);
			String sql = "INSERT INTO enterprize_addrbook (id, name, pinyin, type) VALUES ("
					+ id + ", '" + newId + "', '" + newId
					+ "', " + EnterpriseUris.LEVEL_ASCII + ")";
			--id;
			// execSql catches and prints SQL errors, so one failed row does not stop the remaining
			// rows.
			EnterpriseProvider.execSql(sql);
		}

		log("appendASCII ");

	}

	/**
	 * 未分配部门ContentValues。
	 */
	public static ContentValues appendUnassignedDept() {
		// Nothing is inserted here. The name, and the text converted to pinyin, is the literal
		// string given, with id -1, parent_id 0 and type LEVEL_DEPT.
		ContentValues result = new ContentValues();
		String pinyin = PinyinConverter.getInstance().convert(
				"R.string.undefine_dept");
		result.put("id", EnterpriseUris.UNASSIGN_DEPT_ID);
		result.put("name", "R.string.undefine_dept");
		result.put("pinyin", pinyin);
		result.put("parent_id", 0L);
		result.put("type", (short) EnterpriseUris.LEVEL_DEPT);
		log("appendUnassignedDept R.string.undefine_dept " + pinyin);
		return result;
	}

	/**
	 * 从内存数据库中获取企业通讯录用户信息根据用户ID。
	 */
	public static Contact getContactById(ContentResolver contentResolver,
			long id) {

		String[] projection = { "name", "portrait", "mobile_num", "activity" };

		String selection = "id=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };

		Cursor cursor = contentResolver.query(EnterpriseUris.memUri,
				projection, selection, selectionArgs, null);
		if (cursor == null) {
			log("getValuesByID null");
			return null;
		}
		if (!cursor.moveToNext()) {
			cursor.close();
			return null;
		}
		// Every field comes from the memory row. activity maps to the active status, and
		// setEut(true) is applied to every result.
		Contact info = new Contact();
		info.setUserId(id);
		info.setRcsName(cursor.getString(0));
		info.setRcsAvatarId(cursor.getString(1));
		info.setMobileNum(cursor.getString(2));
		info.setActiveStatus(cursor.getInt(3));
		info.setEut(true);
		cursor.close();
		log("getContactByUserId " + info.getRcsName() + " activity: "
				+ info.getActiveStatus());
		return info;
	}

	/**
	 * 所属企业信息
	 */
	public static class CompanyInfo {
		public long id;
		public String name;
	}

	/**
	 * 调试用
	 */
	static void log(String msg) {
		// Every message is logged at error level, with an empty tag and an EnterprizeWorker
		// prefix.
		Log.e("", "EnterprizeWorker--> " + msg);
	}
}
