/*
 * Returns every contact_id stored under the given md5_key in cursor order, and an empty list when
 * nothing matches or the query yields no cursor.
 */
package com.obvalin.teatalk.contact.db;

import android.content.ContentResolver;
import android.database.Cursor;

import com.obvalin.teatalk.contact.provider.uri.Md5ContactIdUri;

import java.util.ArrayList;

public class Md5ContactIdDao
{

	public static ArrayList<Long> queryContactIdsByMd5(ContentResolver cr, String md5Key)
	{
		ArrayList<Long> contactIds = new ArrayList<Long>();
		Cursor cr1 = cr.query(Md5ContactIdUri.CONTENT_URI, null, "md5_key=?", new String[] { md5Key }, null);
		if (cr1 != null)
		{
			while (cr1.moveToNext())
			{
				contactIds.add(cr1.getLong(cr1.getColumnIndex("contact_id")));
			}
			cr1.close();
		}
		return contactIds;
	}
}
