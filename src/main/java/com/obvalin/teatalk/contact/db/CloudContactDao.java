/*
 * Static helpers that read and write cloud contact rows through a ContentResolver at
 * CloudContactUri.CONTENT_URI, each row holding _id, cloud_key, a contact_data blob and
 * contact_status. createValues builds the ContentValues that insertValues or updateById then
 * write. The query methods turn each row into a ContactPayload through readFromCursor, and no
 * state is kept beyond the URI constant.
 */
package com.obvalin.teatalk.contact.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.contact.provider.uri.CloudContactUri;
import com.obvalin.teatalk.contact.ContactPayload;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CloudContactDao
{

	public static final Uri CONTENT_URI = CloudContactUri.CONTENT_URI;


	public static void clearAll(ContentResolver cr)
	{
		// A null selection matches every row, so the whole cloud contact table is emptied.
		cr.delete(CONTENT_URI, null, null);
	}


	public static void insertValues(ContentResolver cr, ContentValues cv)
	{
		cr.insert(CONTENT_URI, cv);
	}


	public static ContentValues createValues(String cloudKey, byte[] data, int status)
	{
		ContentValues cv = new ContentValues();

		cv.put("cloud_key", cloudKey);
		// A null blob leaves contact_data out of the values entirely, so an update keeps the
		// stored blob instead of clearing it.
		if (data != null)
			cv.put("contact_data", data);
		cv.put("contact_status", status);

		return cv;
	}


	/** 查找所有联系人信息 */
	public static LinkedList<ContactPayload> queryAll(ContentResolver cr)
	{
		Cursor cr1 = cr.query(CONTENT_URI, null, null, null, null);
		LinkedList<ContactPayload> cloudContacts = new LinkedList<ContactPayload>();

		if (cr1 != null)
		{
			while (cr1.moveToNext())
			{
				cloudContacts.add(readFromCursor(cr1));
			}

			cr1.close();
		}

		return cloudContacts;
	}


	/** 使用联系人唯一标识查询 云存储联系人信息 */
	public static List<ContactPayload> queryByCloudKey(ContentResolver cr, String cloudKey)
	{
		List<ContactPayload> cloudContacts = new ArrayList<ContactPayload>();
		Cursor cr1 = cr.query(CONTENT_URI, null, "cloud_key=?", new String[] { cloudKey }, null);

		if (cr1 != null)
		{
			// Only the first matching row is read, so the list holds zero or one payload even if
			// several rows share the key.
			if (cr1.moveToNext())
				cloudContacts.add(readFromCursor(cr1));

			cr1.close();
		}

		return cloudContacts;
	}


	/** 使用id更新 云存储联系人数据 */
	public static void updateById(ContentResolver cr, ContentValues cv, int id)
	{
		cr.update(CONTENT_URI, cv, "_id=?", new String[] { String.valueOf(id) });
	}


	/** 使用联系人唯一标识删除 云存储联系人数据 */
	public static void deleteByCloudKey(ContentResolver cr, String cloudKey)
	{
		Cursor cr1 = cr.query(CONTENT_URI, null, "cloud_key=?", new String[] { cloudKey }, null);

		if (cr1 != null)
		{
			// Only the first row with this key is deleted, by its _id; any further rows with the
			// same key stay.
			if (cr1.moveToNext())
			{
				int id = cr1.getInt(cr1.getColumnIndex("_id"));
				cr.delete(CONTENT_URI, "_id=?", new String[] { String.valueOf(id) });
			}

			cr1.close();
		}
	}


	/**
	 * Reads the row the cursor is already positioned on and does not move it, so callers must call
	 * moveToNext first.
	 */
	public static ContactPayload readFromCursor(Cursor cr)
	{
		int id = cr.getInt(cr.getColumnIndex("_id"));
		String cloudKey = cr.getString(cr.getColumnIndex("cloud_key"));
		byte[] data = cr.getBlob(cr.getColumnIndex("contact_data"));
		int status = cr.getInt(cr.getColumnIndex("contact_status"));
		return new ContactPayload(id, cloudKey, data, status);
	}
}
