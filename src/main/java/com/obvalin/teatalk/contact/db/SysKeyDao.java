/*
 * Keeps a single-column table of system contact keys at SysKeyUri: clearAll empties it, the two
 * bulk inserts add one row per key, and countBySysKey tallies how often each key occurs. Nothing
 * deduplicates here, so repeated keys become separate rows and are counted as such.
 */
package com.obvalin.teatalk.contact.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.contact.provider.uri.SysKeyUri;
import com.obvalin.teatalk.contact.ContactEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class SysKeyDao
{
	public static final Uri CONTENT_URI = SysKeyUri.CONTENT_URI;


	public static void clearAll(ContentResolver cr)
	{
		cr.delete(CONTENT_URI, null, null);
	}


	/**
	 * Returns null when the query gives no cursor and an empty map when there are no rows; rows a,
	 * b, a yield {a=2, b=1}.
	 */
	public static HashMap<String, Integer> countBySysKey(ContentResolver cr)
	{
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		Cursor cursor = cr.query(CONTENT_URI, null, null, null, null);

		if (cursor != null)
		{
			int i = cursor.getColumnIndex("sys_key");

			while (cursor.moveToNext())
			{
				String sysKey = cursor.getString(i);
				Integer count = hm.get(sysKey);

				if (count == null)
					count = 1;
				else
					count = count + 1;

				hm.put(sysKey, count);
			}

			cursor.close();

			return hm;
		}

		return null;
	}


	/** 批量插入 key */
	public static void bulkInsertKeys(ContentResolver cr, ArrayList<String> keys)
	{
		// The array is sized from the list so every slot is filled; an empty list still calls
		// bulkInsert with an empty array.
		ContentValues[] cvs = new ContentValues[keys.size()];
		int index = 0;
		for (String key : keys)
		{
			cvs[index] = new ContentValues();
			cvs[index].put("sys_key", key);
			index++;

		}

		cr.bulkInsert(CONTENT_URI, cvs);
	}


	public static void bulkInsertSysItems(ContentResolver cr, ArrayList<ContactEntry> sysContacts)
	{
		ContentValues[] cvs = new ContentValues[sysContacts.size()];
		int i = 0;

		for (ContactEntry item : sysContacts)
		{
			cvs[i] = new ContentValues();
			// Only each entry's key is stored; the rest of the ContactEntry is not written.
			cvs[i].put("sys_key", item.getKey());
			i++;
		}

		cr.bulkInsert(CONTENT_URI, cvs);
	}
}
