/*
 * Content provider over one shared database file, common.db, which onCreate opens once. The two
 * getters hand its writable and readable handles to the base provider, and getDataBaseUri builds
 * the content URIs that address its tables.
 */
package com.obvalin.teatalkavsdk.guagua.database.provider.common;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.api.d.Logger;
import com.obvalin.teatalk.database.BaseDatabaseHelper;
import com.obvalin.teatalk.database.CoreDatabaseHelper;
import com.obvalin.teatalkavsdk.guagua.database.provider.BaseContentProvider;

public class DBProvider extends BaseContentProvider
{
    public static final String AUTHORITY = "com.obvalin.teatalkavsdk.guagua.common";
    protected SQLiteDatabase writableDatabase;
    protected SQLiteDatabase readableDatabase;

    public static Uri getDataBaseUri(String tableName)
    {
        return Uri.parse("content://" + AUTHORITY + "/" + tableName + "?notify=true");
    }

    @Override
    public boolean onCreate()
    {
        BaseDatabaseHelper mOpenHelper = new CoreDatabaseHelper(getContext(), "common.db");
        // Both handles are assigned before super.onCreate is called, so the getters already return
        // them by the time the base class runs.
        writableDatabase = mOpenHelper.getWritableDatabase();
        readableDatabase = mOpenHelper.getReadableDatabase();
        Logger.error("DBProvider", "DBProvider >> onCreate() ");
        return super.onCreate();
    }

    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        return writableDatabase;
    }

    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        return readableDatabase;
    }
}
