/*
 * Reads and writes typed settings as strings through SettingDao, under one content URI and the
 * given context's content resolver. Booleans are stored as "true"/"false" and numbers as decimal
 * text. Every typed getter goes through getString and returns its default when SettingDao gives
 * back null.
 */
package com.obvalin.teatalk.preferences;

import android.content.Context;
import android.net.Uri;

import com.obvalin.teatalk.database.dao.SettingDao;

public class BasePreferences {

    Uri uri;

    Context context;

    public BasePreferences(Context context, Uri uri) {
        super();
        this.context = context;
        this.uri = uri;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String result = getString(key, null);
        // Only the exact text "true" reads as true; any other stored string, such as "TRUE" or
        // "1", reads as false rather than falling back to the default.
        if (result != null)
            return result.equals("true");
        else
            return defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        String val = value ? "true"
                : "false";
        putString(key, val);
    }

    public long getLong(String key, long defaultValue) {
        String result = getString(key, null);
        // Long.valueOf throws NumberFormatException if the stored text is not a decimal long, for
        // example "abc".
        if (result != null)
            return Long.valueOf(result);
        else
            return defaultValue;
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public int getInt(String key, int defaultValue) {
        String result = getString(key, null);
        // Integer.valueOf throws NumberFormatException for text outside int range, such as a value
        // first written with putLong as "3000000000".
        if (result != null)
            return Integer.valueOf(result);
        else
            return defaultValue;
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        SettingDao.putSetting(context.getContentResolver(), uri, key, value);
    }

    public String getString(String key, String defaultValue) {
        // A null result means no value is stored, and the caller's default is returned in that
        // case.
        String result = SettingDao.getSetting(context.getContentResolver(), uri, key);
        if (result != null)
            return result;
        else
            return defaultValue;
    }
}
