/*
 * Inserts one row per call at ViewStateUri holding a user id and phone number with view_state
 * fixed at 1, without first checking for an existing row.
 */
package com.obvalin.teatalk.contact.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.obvalin.teatalk.contact.provider.uri.ViewStateUri;

public class ViewStateDao
{
	public static final Uri CONTENT_URI = ViewStateUri.CONTENT_URI;
	public static void insertViewState(ContentResolver cr,long userId,String phoneNumber)
	{
		ContentValues cv = new ContentValues();
		cv.put("user_id", userId);
		cv.put("phone_number", phoneNumber);
		cv.put("view_state", 1);
		cr.insert(CONTENT_URI, cv);
	}
}
