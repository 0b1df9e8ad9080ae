/*
 * Keeps a separate SQLite database of UserInfo rows through ORMLite, shared by one
 * reference-counted helper. getHelper hands out the single instance and counts every call, and
 * close only closes the database once that count drops back to zero. All data methods go through a
 * lazily created DAO, catch SQLException, print it, and return -1, false or null instead of
 * throwing. Queries and deletes filter on the hostUserId column, so each host account sees only
 * its own rows.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.bean.UserInfo;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatStatDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "chatstat.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * Counts getHelper calls not yet matched by close; for example two getHelper calls give 2, the
     * first close drops it to 1 and leaves the database open, the second drops it to 0 and closes
     * it.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    private static ChatStatDatabaseHelper helper = null;

    private Dao<UserInfo, Long> userDao = null;

    private ChatStatDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized with close on the same class lock, so creating the helper and counting a
     * reference cannot interleave with a release.
     */
    public static synchronized ChatStatDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new ChatStatDatabaseHelper(context);
        }

        usageCounter.incrementAndGet();

        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Runs only when the database file is first created, and builds the table from the
            // current UserInfo mapping.
            TableUtils.createTable(connectionSource, UserInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVerstion, int newVerstion) {
        // Only an upgrade from version 1 changes the schema, adding likeTime with default 0 so
        // existing rows get a value; other old versions pass through unchanged.
        switch (oldVerstion) {
            case 1:
                try {
                    getChatStatDao().executeRaw("ALTER TABLE 'userinfo' ADD COLUMN likeTime long DEFAULT 0;");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            break;

            default:
            break;
        }
    }

    public Dao<UserInfo, Long> getChatStatDao() throws SQLException {
        // Created on first use and cached; close resets it to null so a new helper builds a fresh
        // DAO.
        if (userDao == null) {
            userDao = getDao(UserInfo.class);
        }

        return userDao;
    }

    @Override
    public void close() {
        synchronized (ChatStatDatabaseHelper.class) {
            int count = usageCounter.decrementAndGet();
            // When the count reaches zero the static helper is also cleared, so the next getHelper
            // call constructs and opens a new instance.
            if (count == 0) {
                super.close();
                userDao = null;
                helper = null;
            }
        }

    }

    /**
     * Returns the number of rows deleted for that host, or -1 if the delete threw.
     */
    public int cleanUserList(long hostUserId){
        int isSuccessful = -1;
        try {
            DeleteBuilder<UserInfo, Long> delete = getChatStatDao().deleteBuilder();
            delete.where().eq("hostUserId", hostUserId);
            isSuccessful = delete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    /**
     * Matches on both userId and hostUserId; a query error is reported as false, the same as "not
     * found".
     */
    public boolean isExists(long hostUserId, long id) {
        try {
            QueryBuilder<UserInfo, Long> queryBuilder = getChatStatDao().queryBuilder();
            Where<UserInfo, Long> where = queryBuilder.where();
            where.eq("userId", id).and().eq("hostUserId", hostUserId);
            PreparedQuery<UserInfo> preparedQuery = queryBuilder.prepare();
            List<UserInfo> info = getChatStatDao().query(preparedQuery);

            if (info != null && info.size() > 0)
                return true;
            else
                return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public int insertUser(UserInfo userinfo){
        int isSuccessful = -1;

        try {
            // Returns the row count from ORMLite's create, or -1 if the insert threw.
            isSuccessful = getChatStatDao().create(userinfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    public int updateUser(UserInfo userinfo) {

        int isSuccessful = -1;
        try {
            // The DAO matches the row by its id field, so the object should come from this
            // database.
            isSuccessful = getChatStatDao().update(userinfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    public int deleteUser(UserInfo userInfo) {

        int isSuccessful = -1;
        try {
            isSuccessful = getChatStatDao().delete(userInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    /**
     * The argument is matched against hostUserId, so every row of that host is removed, as in
     * cleanUserList.
     */
    public int deleteUsersById(Long id) {

        int isSuccessful = -1;
        try {
            DeleteBuilder<UserInfo, Long> deleteBuilder = getChatStatDao().deleteBuilder();
            deleteBuilder.where().eq("hostUserId", id);
            isSuccessful = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    public UserInfo queryUserByUserId(long hostUserId, long id) {

        try {
            QueryBuilder<UserInfo, Long> queryBuilder = getChatStatDao().queryBuilder();
            Where<UserInfo, Long> where = queryBuilder.where();
            where.eq("userId", id).and().eq("hostUserId", hostUserId);
            PreparedQuery<UserInfo> preparedQuery = queryBuilder.prepare();
            List<UserInfo> list = getChatStatDao().query(preparedQuery);

            // If several rows share the pair, only the first returned is used; null means none was
            // found or the query failed.
            if (list != null && list.size() >= 1)
                return list.get(0);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty list when the host has no rows, but null when the query throws.
     */
    public List<UserInfo> queryUsers(long hostUserId) {
        List<UserInfo> userList = null;

        try {
            QueryBuilder<UserInfo, Long> queryBuilder = getChatStatDao().queryBuilder();
            Where<UserInfo, Long> where = queryBuilder.where();
            where.eq("hostUserId", hostUserId);

            PreparedQuery<UserInfo> preparedQuery = queryBuilder.prepare();
            userList = getChatStatDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return userList;
    }
}
