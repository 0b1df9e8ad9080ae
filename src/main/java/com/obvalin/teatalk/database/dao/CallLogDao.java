/*
 * Writes one call record per saveCallLog call. It copies fields of a ShareContent into call-log
 * columns and inserts them through the Context's ContentResolver at CallLogContract.CONTENT_URI.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.obvalin.teatalk.database.contract.CallLogContract;
import com.obvalin.teatalk.e.share.ShareContent;

/**
 * 保存通话记录
 */
public class CallLogDao {
	
	private Context context = null;

	public CallLogDao(Context context) {
		this.context = context;
	}
	
	/**
	 * Inserts without looking for an existing record, so saving the same object twice gives two
	 * rows. Columns not put here are left to the provider's defaults.
	 */
	public void saveCallLog(ShareContent bean){
		ContentValues values = new ContentValues();
		values.put("base_call_type", bean.flags);
		values.put("number", bean.title);
		values.put("duration", bean.type);
		values.put("date", bean.timestamp);
		values.put("type", bean.status);
		values.put("countryiso", bean.appName);
		values.put("geocoded_location", bean.senderName);
		values.put("name", bean.content);
		values.put("numbertype", bean.senderNumber);
		values.put("numberlabel", bean.deviceModel);
		values.put("lookup_uri", bean.address);
		values.put("matched_number", bean.city);
		values.put("normalized_number", bean.country);
		values.put("photo_id", bean.expireTime);
		values.put("formatted_number", bean.thumbnailUrl);
		values.put("is_read", bean.sourceType);
		values.put("user_id", bean.linkUrl);
		context.getContentResolver().insert(CallLogContract.CONTENT_URI,values);
	}
}
