package com.obvalin.teatalk.contact.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.contact.provider.uri.ContactSyncUri;
import com.obvalin.teatalk.contact.ContactSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContactSyncDao
{
	private static Uri getContentUri()
	{
		return ContactSyncUri.CONTENT_URI;
	}


	/** 插入同步数据 */
	public static void insertSync(ContentResolver cr, String contactKey, String phoneNo, int syncStatus)
	{
		// Logs the key and status before building the row.
		Trace.T(contactKey + " " + syncStatus);

		ContentValues cv = buildValues(contactKey, phoneNo, syncStatus);
		cr.insert(getContentUri(), cv);
	}


	/** 查询同步状态不为3的ContactKey(去重) */
	public static List<String> queryContactKeys(ContentResolver cr)
	{
		Trace.T();

		ArrayList<String> list = new ArrayList<String>();
		Cursor c = null;
		try
		{
			// The projection is only contact_key, which is why the loop reads column 0.
			c = cr.query(getContentUri(), new String[] { "contact_key" }, "sync_status!=3", null, null);
			if (c != null)
			{
				while (c.moveToNext())
				{
					final String key = c.getString(0);
					// Keeps first-seen order while dropping repeats with a linear contains check;
					// rows a, b, a give [a, b].
					if (!list.contains(key))
					{
						list.add(key);
					}
				}
				c.close();
			}
		}
		catch (Exception e)
		{
			// On any exception the cursor is closed and the keys gathered so far are returned
			// rather than rethrown.
			if (c != null)
				c.close();
		}

		return list;
	}


	public static ArrayList<ContactSource> queryByContactKey(ContentResolver cr, String contactKey)
	{
		Trace.T(contactKey);

		ArrayList<ContactSource> list = new ArrayList<ContactSource>();

		// Every row for the key is returned, one ContactSource per row, in cursor order.
		Cursor c = cr.query(getContentUri(), null, "contact_key=?", new String[] { contactKey }, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				ContactSource cs = readFromCursor(c);
				list.add(cs);
			}

			c.close();
		}

		return list;
	}


	/** 获取所有同步状态不为1的数据 */
	public static ArrayList<ContactSource> queryUnsynced(ContentResolver cr)
	{
		Trace.T();

		ArrayList<ContactSource> list = new ArrayList<ContactSource>();
		// Unlike queryContactKeys, this filter excludes status 1 rows and returns full rows, not
		// distinct keys.
		Cursor c = cr.query(getContentUri(), null, "sync_status!=1", null, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				ContactSource cs = readFromCursor(c);
				list.add(cs);
			}

			c.close();
		}

		return list;
	}


	/** 更新同步状态 */
	public static void updateSyncStatus(ContentResolver cr, int id, int syncStatus)
	{
		Trace.T(id + " " + syncStatus);
		ContentValues cv = new ContentValues();
		cv.put("sync_status", syncStatus);
		// Only sync_status is changed; contact_key and phone_no keep their stored values.
		cr.update(getContentUri(), cv, "_id=?", new String[] { String.valueOf(id) });
	}


	/** 删除同步数据 */
	public static void deleteById(ContentResolver cr, int id)
	{
		Trace.T(id);
		cr.delete(getContentUri(), "_id=?", new String[] { String.valueOf(id) });
	}


	public static LinkedList<ContactSource> queryAll(ContentResolver cr)
	{
		Trace.T();
		LinkedList<ContactSource> list = new LinkedList<ContactSource>();
		Cursor c = cr.query(getContentUri(), null, null, null, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				list.add(readFromCursor(c));
			}

			c.close();
		}

		return list;
	}


	// ///////////////////////private method//////////////////////////////////

	private static ContentValues buildValues(String contactKey, String phoneNo, int syncStatus)
	{
		Trace.T(contactKey + " " + phoneNo + " " + syncStatus);

		ContentValues cv = new ContentValues();

		// A null or empty number ends up with phone_no omitted from the values, so the column
		// takes its table default on insert.
		if (TextUtils.isEmpty(phoneNo))
			phoneNo = "";

		cv.put("contact_key", contactKey);
		if (!TextUtils.isEmpty(phoneNo))
			cv.put("phone_no", phoneNo);
		cv.put("sync_status", syncStatus);

		return cv;
	}


	/**
	 * Maps the sync columns onto ContactSource's generic fields: _id into kind, contact_key into
	 * title, phone_no into content and sync_status into level.
	 */
	private static ContactSource readFromCursor(Cursor c)
	{
		ContactSource cs = new ContactSource();

		cs.kind = c.getInt(c.getColumnIndex("_id"));
		cs.title = c.getString(c.getColumnIndex("contact_key"));
		cs.content = c.getString(c.getColumnIndex("phone_no"));
		cs.level = c.getInt(c.getColumnIndex("sync_status"));

		return cs;
	}


	/** 删除同步状态为3的数据 */
	public static void deleteSynced(ContentResolver cr)
	{
		Trace.T();
		// This removes exactly the rows that queryContactKeys already skips.
		cr.delete(getContentUri(), "sync_status=3", null);
	}


	/** 同步状态为2的数据改为1 */
	public static void markRetryingPending(ContentResolver cr)
	{
		Trace.T();
		
		ContentValues cv = new ContentValues();
		cv.put("sync_status", 1);
		// One update statement moves every status 2 row to status 1 at once, so queryUnsynced no
		// longer returns them.
		cr.update(getContentUri(), cv, "sync_status=2", null);
	}
}
