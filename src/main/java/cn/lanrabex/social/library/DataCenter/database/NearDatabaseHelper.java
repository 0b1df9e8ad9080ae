/*
 * Stores a list of UserInfo rows in its own SQLite file through ORMLite, and none of its queries
 * filter by host. getHelper hands out one shared instance without counting callers. close always
 * shuts the database and clears the instance, and the next getHelper call builds a new one. Writes
 * return ORMLite's row count or -1 on error; lookups return null or false.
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
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class NearDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "near.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 3;

    // the DAO object we use to access the userinfo table
    private Dao<UserInfo, Long> nearDao = null;

    private NearDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static NearDatabaseHelper helper = null;

    /**
     * Has no usage counter, unlike the other two helpers, so repeated calls return the same object
     * until close runs.
     */
    public static synchronized NearDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new NearDatabaseHelper(context);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, UserInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the same two columns as the like database but migrates no data; an upgrade from 1 runs
     * both steps, and a failure is only printed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (oldVersion < 2){
            try {
                getNearDao().executeRaw("ALTER TABLE 'userinfo' ADD COLUMN distanceDetail double DEFAULT 0;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 3){
            try {
                getNearDao().executeRaw("ALTER TABLE 'userinfo' ADD COLUMN likeTime long DEFAULT 0;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    public Dao<UserInfo, Long> getNearDao() throws SQLException {
        if (nearDao == null) {
            nearDao = getDao(UserInfo.class);
        }
        return nearDao;
    }

    /**
     * Closes on every call, whatever number of getHelper calls came before, and clears the cached
     * DAO and the instance.
     */
    @Override
    public void close() {
            super.close();
            nearDao = null;
            helper = null;
    }

    /**
     * Matches userId across the whole table.
     */
    public boolean isExists(long user_id) {
        try {
            QueryBuilder<UserInfo, Long> userDaoQueryBuilder = getNearDao().queryBuilder();
            PreparedQuery<UserInfo> query = userDaoQueryBuilder.where().eq("userId", user_id).prepare();
            List<UserInfo> userInfos = getNearDao().query(query);
            if (userInfos != null && userInfos.size() > 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Insert user.
     *
     * @param userInfo user
     */
    public int insertUserInfo(UserInfo userInfo) {
        int i = -1;
        try {
            i = getNearDao().create(userInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * update user.
     *
     * @param userInfo user
     */
    public int updateUserInfo(UserInfo userInfo) {
        int i = -1;
        try {
            i = getNearDao().update(userInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * delete user.
     *
     * @param userInfo user
     */
    public int deleteUserInfo(UserInfo userInfo) {
        int i = -1;
        try {
            i = getNearDao().delete(userInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * A DeleteBuilder with no where clause removes every row in the table; the result is the
     * number deleted.
     */
    public int cleanUserList() {
        int i = -1;
        try {
            DeleteBuilder<UserInfo, Long> deleteBuilder =
                    getNearDao().deleteBuilder();
            i = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * query user by user_id.
     *
     * @param user_id
     * @return userInfo
     */
    public UserInfo queryUserInfoByUserId(long user_id) {
        try {
            QueryBuilder<UserInfo, Long> userDaoQueryBuilder = getNearDao().queryBuilder();
            // When several rows share the userId, the first one in the query result is returned.
            PreparedQuery<UserInfo> query = userDaoQueryBuilder.where().eq("userId", user_id).prepare();
            List<UserInfo> userInfos = getNearDao().query(query);
            if (userInfos != null && userInfos.size() > 0)
                return userInfos.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * query all user
     *
     * @return List<User>
     */
    public List<UserInfo> queryUserInfos() {
        List<UserInfo> userInfos = null;
        try {
            // Returns every row, or null when the query throws.
            userInfos = getNearDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userInfos;
    }



}
