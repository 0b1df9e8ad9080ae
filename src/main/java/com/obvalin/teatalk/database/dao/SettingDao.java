/*
 * Reads and writes string values by key in the settings table the caller passes as uri. A write
 * updates the existing row and inserts one when none exists.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Key/value rows (setting_key, setting_value) of the settings table at uri.
 */
public class SettingDao {
    public static String getSetting(ContentResolver cr, Uri uri, String key) {
        Cursor c = cr.query(uri, new String[]{"setting_value"}, "setting_key=?", new String[]{key}, null);
        if (c == null) {
            return null;
        }
        try {
            // A missing key returns null, and the cursor is closed on either path.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static void putSetting(ContentResolver cr, Uri uri, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("setting_value", value);
        // update returns the number of rows changed; 0 means the key is new, so the key is added
        // to the same values and the row is inserted.
        if (cr.update(uri, values, "setting_key=?", new String[]{key}) == 0) {
            values.put("setting_key", key);
            cr.insert(uri, values);
        }
    }
}
