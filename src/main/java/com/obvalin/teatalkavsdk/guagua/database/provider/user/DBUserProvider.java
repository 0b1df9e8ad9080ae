/*
 * Content provider whose database file is chosen per user. initDBUserHelper closes whatever was
 * open and opens a file named after the user id, keeping the helper and both handles in static
 * fields shared by every instance. The getters pass those handles to the base provider, so both
 * return null until initDBUserHelper has run once. delete adds two special table names that run
 * SQL or drop a table instead of deleting rows.
 */
package com.obvalin.teatalkavsdk.guagua.database.provider.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.database.BaseDatabaseHelper;
import com.obvalin.teatalk.database.MainDatabaseHelper;
import com.obvalin.teatalk.database.SqlArguments;
import com.obvalin.teatalkavsdk.guagua.database.provider.BaseContentProvider;

public class DBUserProvider extends BaseContentProvider
{
    public final static String AUTHORITY = "com.obvalin.teatalkavsdk.guagua.user";
    private static BaseDatabaseHelper mOpenHelper;
    protected static SQLiteDatabase writableDatabase;
    protected static SQLiteDatabase readableDatabase;

    public static Uri getDataBaseUri(String tableName)
    {
        return Uri.parse("content://" + AUTHORITY + "/" + tableName + "?notify=true");
    }

    @Override
    public boolean onCreate()
    {
        return super.onCreate();
    }

    /**
     * 指定用户登陆账号的DB,打开相应的Db
     * @param userId 用户id
     */
    public static void initDBUserHelper(Context context, long userId)
    {
        // Close the previous user's handles and then its helper; each is null-checked because the
        // first call finds nothing open.
        if (writableDatabase != null)
        {
            writableDatabase.close();
        }

        if (readableDatabase != null)
        {
            readableDatabase.close();
        }

        if (mOpenHelper != null)
        {
            mOpenHelper.closeDatabase();
        }

        // For userId 42 the file is user_p_42.db, so each user id gets its own database.
        mOpenHelper = new MainDatabaseHelper(context, "user_p_" + userId + ".db");
        Trace.T("user_p_" + userId + ".db");
        writableDatabase = mOpenHelper.getWritableDatabase();
        readableDatabase = mOpenHelper.getReadableDatabase();
        Trace.T(readableDatabase == null ? "null" : "ok");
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

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SqlArguments request = new SqlArguments(uri, selection, selectionArgs);

        int count;
        SQLiteDatabase db = getWritableDatabase();
        // EXEC_SQL runs the selection text itself as SQL, binding selectionArgs only when they are
        // present; it reports 0 rows and sends no notification.
        if (request.table.equals("EXEC_SQL"))
        {
            if (request.args == null)
            {
                db.execSQL(request.where);
            }
            else
            {
                db.execSQL(request.where, request.args);
            }
            count = 0;
        }
        else if (request.table.equals("DROP_TABLE"))
        {
            // DROP_TABLE takes the table name from the raw selection; a failing drop is printed
            // and swallowed, and the result is 0 either way.
            String sql = "DROP TABLE " + selection;
            try
            {
                db.execSQL(sql);
                count = 0;
            }
            catch (Exception e)
            {
                System.err.println(e);
                System.err.println("When DeleteTable got a Exception. sql: " + sql);
                e.printStackTrace();
                count = 0;
            }
        }
        else
        {
            // Ordinary tables delete matching rows, and observers are notified only when at least
            // one row was removed.
            count = db.delete(request.table, request.where, request.args);
            if (count > 0)
            {
                sendNotify(uri);
            }
        }
        return count;
    }
}
