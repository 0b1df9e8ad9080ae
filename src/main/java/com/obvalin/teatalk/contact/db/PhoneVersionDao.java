/*
 * Keeps a phone number to contact id and contact version mapping in the phone_version table,
 * reached through PhoneVersionUri. save creates the table when needed and then inserts.
 * updateByPhoneNumber rewrites the rows for a number and reports whether any changed, so a caller
 * can try an update first and fall back to save. queryAll returns only the numbers, wrapped as
 * ContactKey names.
 */
package com.obvalin.teatalk.contact.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.provider.uri.PhoneVersionUri;
import com.obvalin.teatalk.contact.ContactKey;
import com.obvalin.teatalkavsdk.guagua.database.provider.SqliteUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneVersionDao
{
	private static Uri getContentUri()
	{
		return PhoneVersionUri.CONTENT_URI;
	}


	public static void save(ContentResolver cr, String phoneNumber, long contactId, long contactVersion)
	{
		// A null or empty number returns before any table check or write.
		if (TextUtils.isEmpty(phoneNumber))
		{
			return;
		}
		// The same CREATE statement is given both to the existence check and, if the table is
		// absent, to execSql. That call runs through the application context's resolver, not the
		// cr argument.
		if (!SqliteUtils.hasTable(cr, "CREATE TABLE IF NOT EXISTS phone_version ("
				+ "phone_number TEXT," + "contact_id INT64 ," + "contact_version INT64);"))
		{
			SqliteUtils.execSql(CoreContext.getInstance().getContext().getContentResolver(), "CREATE TABLE IF NOT EXISTS phone_version ("
					+ "phone_number TEXT," + "contact_id INT64 ," + "contact_version INT64);");
		}
		ContentValues cv = buildValues(phoneNumber, contactId, contactVersion);

		cr.insert(getContentUri(), cv);
	}


	public static void deleteByPhoneNumber(ContentResolver cr, String phoneNumber)
	{
		// String.valueOf turns a null number into the text "null", so a null argument only matches
		// rows that literally store that text.
		cr.delete(getContentUri(), "phone_number=?", new String[] { String.valueOf(phoneNumber) });
	}


	public static boolean updateByPhoneNumber(ContentResolver cr, String mobileNum, long contactId, long contactVersion)
	{
		ContentValues cv = buildValues(mobileNum, contactId, contactVersion);

		// The number is both the match key and a written value, so matching rows keep their number
		// and get the new id and version.
		int effect = cr.update(getContentUri(), cv, "phone_number=?", new String[] { mobileNum });

		return effect > 0;
	}


	private static ContentValues buildValues(String mobileNum, long contactId, long contactVersion)
	{
		ContentValues cv = new ContentValues();

		cv.put("phone_number", mobileNum);
		cv.put("contact_id", contactId);
		cv.put("contact_version", contactVersion);

		return cv;
	}


	public static List<ContactKey> queryAll(ContentResolver cr)
	{
		List<ContactKey> list = new ArrayList<ContactKey>();

		Cursor c = cr.query(getContentUri(), null, null, null, null);
		try
		{
			if (c != null)
			{
				while (c.moveToNext())
				{
					String phoneNumber = c.getString(c.getColumnIndex("phone_number"));
					// Rows without a number are skipped, so the list can be shorter than the
					// table.
					if(!TextUtils.isEmpty(phoneNumber))
					{
						ContactKey contactKey = new ContactKey();
						contactKey.setName(phoneNumber);
						list.add(contactKey);
					}
				}

				c.close();
			}
			return list;
		}
		catch (Exception e)
		{
			// On any exception the cursor is closed and the rows read so far are still returned.
			if (c != null)
			{
				c.close();
			}
			return list;
		}
	}
}
