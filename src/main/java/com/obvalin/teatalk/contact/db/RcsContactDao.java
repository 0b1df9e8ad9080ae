/*
 * Reads and writes RCS contact rows at RcsContactUri: user id, mobile number, RCS name, avatar,
 * pinyin and data blob, phone book name, data and pinyin, active status and a blacklist flag.
 * Writes are plain updates and inserts, or save methods that try an update and insert only when no
 * row changed. Every multi-row read goes through fillFromCursor, which builds Contact objects,
 * parses both blobs and derives a cloud key from the system contact. The blacklist helpers only
 * toggle is_black.
 */
package com.obvalin.teatalk.contact.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalnetix.cache.CinUtils;
import com.android.api.pinyin.PinyinConverter;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.contact.provider.uri.RcsContactUri;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.contact.RcsUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class RcsContactDao
{
	
	public static boolean updateRcsData(ContentResolver cr, String lookupKey, long userId, String mobileNum, String rcsName, String rcsAvatar, byte[] rcsData)
	{
		// The selection is an OR, so one call updates every row whose user id or mobile number
		// matches, possibly several rows.
		String[] selectionArgs = { String.valueOf(userId), mobileNum };
		ContentValues cv = new ContentValues();
		cv.put("rcs_data", rcsData);
		cv.put("rcs_name", rcsName);
		cv.put("rcs_avatar", rcsAvatar);
		// rcs_pinyin is kept in step with rcs_name: a non-empty name is converted, while a null or
		// empty name stores NULL so no stale pinyin stays behind.
		if (!TextUtils.isEmpty(rcsName))
		{
			cv.put("rcs_pinyin", PinyinConverter.getInstance().convert(rcsName));
		}
		else
		{
			cv.putNull("rcs_pinyin");
		}
		// Returns true if at least one row changed, which callers can use to decide on an insert
		// instead.
		int result = cr.update(RcsContactUri.CONTENT_URI, cv, "user_id =? OR mobile_num =? ", selectionArgs);
		Trace.T((result > 0) + cv.toString());
		return result > 0;
	}


	public static void insertRcsContact(ContentResolver cr, long userId, String mobileNum, String rcsName, String rcsAvatar, byte[] rcsData)
	{
		ContentValues cv = new ContentValues();
		cv.put("user_id", userId);
		// New rows are always written with active_status 1.
		cv.put("active_status", 1);
		cv.put("mobile_num", mobileNum);
		cv.put("rcs_data", rcsData);
		cv.put("rcs_name", rcsName);
		if (!TextUtils.isEmpty(rcsName))
		{
			cv.put("rcs_pinyin", PinyinConverter.getInstance().convert(rcsName));
		}
		else
		{
			cv.putNull("rcs_pinyin");
		}
		cv.put("rcs_avatar", rcsAvatar);
		Trace.T(cv.toString());
		cr.insert(RcsContactUri.CONTENT_URI, cv);
	}


	public static void updateAvatar(ContentResolver cr, long userId, String rcsAvatar)
	{
		Trace.T(userId);
		ContentValues cv = new ContentValues();
		cv.put("rcs_avatar", rcsAvatar);
		// Only the avatar column changes, for every row with this user id.
		cr.update(RcsContactUri.CONTENT_URI, cv, "user_id =? ", new String[] { String.valueOf(userId) });
	}


	public static ArrayList<Contact> queryAll(ContentResolver cr)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cr1 = cr.query(RcsContactUri.CONTENT_URI, null, null, null, null);
		if (cr1 != null)
		{
			fillFromCursor(contacts, cr1);
			cr1.close();
		}
		Trace.T(contacts.size());
		return contacts;
	}


	private static void fillFromCursor(ArrayList<Contact> contacts, Cursor cr1)
	{
		// Column indexes are resolved once before the loop rather than per row; the caller keeps
		// ownership of the cursor and closes it.
		int contact_idx = cr1.getColumnIndex("contact_id");
		int mobile_num_idx = cr1.getColumnIndex("mobile_num");
		int user_id_idx = cr1.getColumnIndex("user_id");
		int rcs_name_idx = cr1.getColumnIndex("rcs_name");
		int rcs_avatar_idx = cr1.getColumnIndex("rcs_avatar");
		int book_name_idx = cr1.getColumnIndex("phone_book_name");
		int active_status_idx = cr1.getColumnIndex("active_status");
		int is_black_idx = cr1.getColumnIndex("is_black");
		int rcs_data_idx = cr1.getColumnIndex("rcs_data");
		int phone_book_data_idx = cr1.getColumnIndex("phone_book_data");
		int rcs_pinyin_idx = cr1.getColumnIndex("rcs_pinyin");
		int pinyin_idx = cr1.getColumnIndex("phone_book_pinyin");

		while (cr1.moveToNext())
		{
			Contact contact = new Contact();
			contact.setContactId(cr1.getLong(contact_idx));
			contact.setMobileNum(cr1.getString(mobile_num_idx));
			contact.setUserId(cr1.getLong(user_id_idx));
			contact.setRcsName(cr1.getString(rcs_name_idx));
			contact.setRcsAvatarId(cr1.getString(rcs_avatar_idx));
			contact.setPhonebookName(cr1.getString(book_name_idx));
			contact.setActiveStatus(cr1.getInt(active_status_idx));
			// is_black is stored as an integer, and only the value 1 counts as blacklisted.
			contact.setBlack(cr1.getInt(is_black_idx) == 1);

			contact.setPinyin(cr1.getString(pinyin_idx));
			contact.setRcsPinyin(cr1.getString(rcs_pinyin_idx));
			byte[] bytesRcs = cr1.getBlob(rcs_data_idx);
			contact.parseRcsUser(bytesRcs);

			byte[] bytes = cr1.getBlob(phone_book_data_idx);
			contact.parseSysContact(bytes);
			try
			{
				// A cloud key is only set when the phone book blob produced a system contact;
				// otherwise both keys stay unset.
				if (null != contact.getSysContact())
				{
					// The key is the MD5 digest of the system contact's protocol bytes,
					// hex-encoded with CinUtils, and the same value is set on the system contact
					// and on the Contact so both agree.
					final String key = CinUtils.toHex(MessageDigest.getInstance("MD5").digest(contact.getSysContact().toProtocolMessage().toBytes()));
					contact.getSysContact().setKey(key);
					contact.setCloudKey(key);
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}


			// If MD5 is unavailable the stack trace is printed and the contact is still added,
			// just without a cloud key.
			contacts.add(contact);
		}
	}


	/**
	 * 查询记录中用户
	 */
	public static RcsUser queryRcsDataByUserId(ContentResolver cr, long userId)
	{
		// Only rows with a non-null rcs_data are considered, and only the first one is parsed.
		Cursor cr1 = cr.query(RcsContactUri.CONTENT_URI, null, "user_id =? AND rcs_data IS NOT NULL", new String[] { String
				.valueOf(userId) }, null);
		boolean have = false;
		// The returned RcsUser is never null: with no match it carries only the requested userId
		// and its defaults.
		RcsUser rcsUser = new RcsUser();
		rcsUser.setUserId(userId);
		if (cr1 != null)
		{
			if (cr1.moveToNext())
			{
				have = true;
				byte[] bytes = cr1.getBlob(cr1.getColumnIndex("rcs_data"));
				rcsUser.parseFrom(bytes);
			}
			cr1.close();
		}

		Trace.T(userId + " " + have);

		return rcsUser;
	}


	public static ArrayList<Contact> queryByMobileNum(ContentResolver cr, String mobileNum)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cr1 = cr.query(RcsContactUri.CONTENT_URI, null, "mobile_num =? ", new String[] { mobileNum }, null);
		if (cr1 != null)
		{
			fillFromCursor(contacts, cr1);
			cr1.close();
		}
		Trace.T(contacts.size());
		return contacts;
	}


	public static ArrayList<Contact> queryByUserId(ContentResolver cr, long userId)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cr1 = cr.query(RcsContactUri.CONTENT_URI, null, "user_id =? ", new String[] { String.valueOf(userId) }, null);
		if (cr1 != null)
		{
			fillFromCursor(contacts, cr1);
			cr1.close();
		}
		Trace.T(contacts.size());
		return contacts;
	}


	public static ArrayList<Contact> queryByContactId(ContentResolver cr, long contactId)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cr1 = cr.query(RcsContactUri.CONTENT_URI, null, "contact_id =? ", new String[] { String.valueOf(contactId) }, null);
		if (cr1 != null)
		{
			fillFromCursor(contacts, cr1);
			cr1.close();
		}
		Trace.T(contacts.size());
		return contacts;
	}


	public static void saveByUserId(ContentResolver cr, ContentValues cv, long userId)
	{
		Trace.T(userId);
		// 修改
		boolean result = updateByUserId(cr, cv, userId);
		if (!result)
		{
			cr.insert(RcsContactUri.CONTENT_URI, cv);
		}
	}


	public static boolean updateByUserId(ContentResolver cr, ContentValues cv, long userId)
	{
		Trace.T(userId);
		int result = cr.update(RcsContactUri.CONTENT_URI, cv, "user_id =? ", new String[] { String.valueOf(userId) });

		return result > 0;
	}
	
	public static void saveByMobileNumFlagged(ContentResolver cr, ContentValues cv, String mobileNum, long userId,boolean flag)
	{
		Trace.T(mobileNum);
		// 修改
		boolean result = updateByMobileNumFlagged(cr, cv, mobileNum, userId,flag);
		if (!result)
		{
			cr.insert(RcsContactUri.CONTENT_URI, cv);
		}
	}
	
	/** 
	 * 只按手机号更新, userId 与 flag 不参与条件
	 */
	public static boolean updateByMobileNumFlagged(ContentResolver cr, ContentValues cv, String mobileNum, long userId, boolean flag)
	{
		Trace.T(mobileNum);
		int result = cr.update(RcsContactUri.CONTENT_URI, cv, "mobile_num =? ", new String[] { mobileNum });
		return result > 0;
	}

	public static void saveByMobileNum(ContentResolver cr, ContentValues cv, String mobileNum)
	{
		Trace.T(mobileNum);
		// 修改
		boolean result = updateByMobileNum(cr, cv, mobileNum);
		if (!result)
		{
			cr.insert(RcsContactUri.CONTENT_URI, cv);
		}
	}


	public static boolean updateByMobileNum(ContentResolver cr, ContentValues cv, String mobileNum)
	{
		Trace.T(mobileNum);
		int result = cr.update(RcsContactUri.CONTENT_URI, cv, "mobile_num=?", new String[] { mobileNum });

		return result > 0;
	}


	public static boolean existsByUserId(ContentResolver cr, long userId)
	{
		Cursor cr1 = cr.query(RcsContactUri.CONTENT_URI, null, "user_id=?", new String[] { String.valueOf(userId) }, null);
		boolean result = false;

		if (cr1 != null)
		{
			// True when at least one row has this user id; the row contents are not read.
			result = cr1.moveToNext();
			cr1.close();
		}
		Trace.T(result + "");
		return result;
	}


	/** 清空黑名单 */
	public static void clearBlacklist(ContentResolver cr)
	{
		ContentValues cv = new ContentValues();
		cv.put("is_black", 0);
		// A null selection clears the flag on every row in one update.
		cr.update(RcsContactUri.CONTENT_URI, cv, null, null);
		Trace.T();
	}


	/**
	 * @param userId -1: 表示为所有联系人设置黑名单
	 */
	public static boolean setBlackByUserId(ContentResolver cr, long userId, boolean setBlack)
	{
		ContentValues cv = new ContentValues();
		cv.put("is_black", setBlack ? 1 : 0);
		int result = 0;

		// -1 is a sentinel for all rows; any other value is matched against user_id.
		if(userId==-1L)
		{
			result= cr.update(RcsContactUri.CONTENT_URI, cv, null, null);
		}
		else
		{
			result = cr.update(RcsContactUri.CONTENT_URI, cv, "user_id=?", new String[] { String.valueOf(userId) });
		}
		Trace.T(userId + " " + setBlack);

		return result > 0;
	}


	public static boolean setBlackByMobileNum(ContentResolver cr, String mobileNum, boolean setBlack)
	{
		ContentValues cv = new ContentValues();
		cv.put("is_black", setBlack ? 1 : 0);

		// Returns false when no row has this number, so nothing is inserted to record the flag.
		int result = cr.update(RcsContactUri.CONTENT_URI, cv, "mobile_num=?", new String[] { mobileNum });
		Trace.T(mobileNum + " " + setBlack);

		return result > 0;
	}

}
