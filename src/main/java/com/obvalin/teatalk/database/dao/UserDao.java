/*
 * Keeps the accounts in the activeuser table of DBProvider. getLoginUser reads the first row with
 * status 1; saveUser clears every status and then replaces this user's row; updateUser rewrites an
 * existing row.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.model.ActiveUser;
import com.obvalin.teatalkavsdk.guagua.database.provider.common.DBProvider;

/**
 * The SDK's accounts in activeuser; the logged-in one has status 1.
 */
public class UserDao {
    private static final Uri URI = DBProvider.getDataBaseUri("activeuser");

    public static ActiveUser getLoginUser(ContentResolver cr) {
        Cursor c = cr.query(URI, null, "status=?", new String[]{"1"}, null);
        if (c == null) {
            return null;
        }
        try {
            // No row with status 1 gives null; the finally block closes the cursor on every path.
            if (!c.moveToFirst()) {
                return null;
            }
            ActiveUser user = new ActiveUser();
            user.userId = c.getLong(c.getColumnIndex("user_id"));
            user.mobileNum = c.getString(c.getColumnIndex("mobile_num"));
            user.name = c.getString(c.getColumnIndex("user_name"));
            // Password and token are set through setters on read, but toValues writes them from
            // the fields.
            user.setPassword(c.getString(c.getColumnIndex("pwd")));
            user.setToken(c.getString(c.getColumnIndex("token")));
            user.status = c.getInt(c.getColumnIndex("status"));
            return user;
        } finally {
            c.close();
        }
    }

    private static ContentValues toValues(ActiveUser user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        values.put("mobile_num", user.mobileNum);
        values.put("user_name", user.name);
        values.put("pwd", user.password);
        values.put("token", user.token);
        values.put("status", user.status);
        return values;
    }

    /** Stores the user as the only logged-in one. */
    public static void saveUser(ContentResolver cr, ActiveUser user) {
        // Order matters: every status is set to 0 first, then any old row for this user id is
        // removed and the new row is inserted with user.status. The user ends up as the only
        // logged-in one only if its status is 1.
        logoutAll(cr);
        cr.delete(URI, "user_id=?", new String[]{String.valueOf(user.userId)});
        cr.insert(URI, toValues(user));
    }

    public static void updateUser(ContentResolver cr, ActiveUser user) {
        // Changes only an existing row; with no row for this id, nothing is written.
        cr.update(URI, toValues(user), "user_id=?", new String[]{String.valueOf(user.userId)});
    }

    public static void logoutAll(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put("status", 0);
        // A null where clause updates every row.
        cr.update(URI, values, null, null);
    }
}
