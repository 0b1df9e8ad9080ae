/*
 * Lazily loads surname and family-name pairs from the duoyinzi table into a list cached for the
 * process.
 */
package com.android.api.pinyin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 多音字列表
 */
public class SurnameTable {

    private static List<SurnameEntry> surnames = null;
    private static SQLiteDatabase database = null;

    public static List<SurnameEntry> getSurnames() {
        // Locks on SurnameEntry.class. The first call sets the cache for good: with no database it
        // caches an empty list; otherwise it reads the xing and family_name columns of every row,
        // then closes both the cursor and the database.
        synchronized (SurnameEntry.class) {
            if (surnames != null) {
                return surnames;
            }
            surnames = new ArrayList<SurnameEntry>();
            if (database == null) {
                return surnames;
            }
            Cursor cursor = database.query("duoyinzi", null, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("xing"));
                    String familyName = cursor.getString(cursor.getColumnIndex("family_name"));
                    SurnameEntry entry = new SurnameEntry(name, familyName);
                    surnames.add(entry);
                }
            } finally {
                cursor.close();
                database.close();
            }
            return surnames;
        }
    }
}
