/*
 * Keeps per-host lists of UserInfo rows in their own SQLite file through ORMLite, using a counted
 * singleton. Each getHelper call must be paired with one close, and the last close shuts the
 * database and forgets the DAO. Rows are scoped by hostUserId, so lookups and deletes take the
 * host id along with the user id. Errors are printed and turned into -1, false or null. The
 * Context from the first getHelper call is kept because onUpgrade needs it to find the host user.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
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
import java.util.concurrent.atomic.AtomicInteger;

public class LikeDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "like.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 3;

    // the DAO object we use to access the userinfo table
    private Dao<UserInfo, Long> likeDao = null;
    private LikeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept for onUpgrade, which passes it to AccountManager to get the host user while
        // migrating rows.
        mContext = context;
    }

    private Context mContext;

    /**
     * Counts the callers of getHelper; the helper is only really closed when the last one closes it.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    private static LikeDatabaseHelper helper = null;

    /**
     * The instance is built once, and the counter rises on every call, so each call needs one
     * matching close.
     */
    public static synchronized LikeDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new LikeDatabaseHelper(context);
        }
        usageCounter.incrementAndGet();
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
     * Step 2 adds distanceDetail; step 3 adds likeTime and then rewrites the host user's rows.
     * There is no drop-and-recreate fallback, so a failed ALTER is only printed and the upgrade
     * carries on.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (oldVersion < 2){
            try {
                getLikeDao().executeRaw("ALTER TABLE 'userinfo' ADD COLUMN distanceDetail double DEFAULT 0;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 3){
            // Captured before the ALTER. Every row whose likeTime is below this moment, including
            // all rows that just got the default 0, is written back with 0 through updateLike.
            long dayTime =  System.currentTimeMillis();
            try {
                getLikeDao().executeRaw("ALTER TABLE 'userinfo' ADD COLUMN likeTime long DEFAULT 0;");
                // Depends on AccountManager returning a host user; rows belonging to other hosts
                // keep the ALTER default.
                List<UserInfo> userInfos =  queryLikeUsers(AccountManager.getInstance(mContext).getHostUser().getUserId());
                for(UserInfo userInfo:userInfos){
                    if(userInfo.getLikeTime()<dayTime|| String.valueOf(userInfo.getLikeTime())==null){
                        userInfo.setLikeTime(0L);
                        updateLike(userInfo);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }


    public Dao<UserInfo,Long> getLikeDao() throws SQLException {
        if (likeDao == null) {
            likeDao = getDao(UserInfo.class);
        }
        return likeDao;
    }

    @Override
    public void close() {
        // Uses the same lock as getHelper. Only the call that brings the counter to 0 closes the
        // database and clears likeDao and the instance.
        synchronized (LikeDatabaseHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                likeDao = null;
                helper = null;
            }
        }

    }


    /**
     * Removes every row of the host and returns the number deleted, or -1 on failure; it has the
     * same effect as deleteLikesById but takes a primitive id.
     */
    public int cleanLikeUserList(long hostUserId) {
        try {
            DeleteBuilder<UserInfo, Long> deleteBuilder =
                    getLikeDao().deleteBuilder();
            deleteBuilder.where().eq("hostUserId",hostUserId);
            return deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean isExists(long hostId,long user_id) {
        try {
            QueryBuilder<UserInfo, Long> userDaoQueryBuilder = getLikeDao().queryBuilder();
            // A user counts as present only within the given host's list.
            PreparedQuery<UserInfo> query = userDaoQueryBuilder.where().eq("userId", user_id).and().eq("hostUserId",hostId).prepare();
            List<UserInfo> userInfos = getLikeDao().query(query);
            if (userInfos != null && userInfos.size() > 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 插入一个喜欢
     * Insert user.
     *
     * @param like user
     */
    public int insertLike(UserInfo like) {
        int i = -1;
        try {
            i = getLikeDao().create(like);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    public int updateLike(UserInfo like) {
        int i = -1;
        try {
            i = getLikeDao().update(like);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    public int deleteLike(UserInfo like) {
        int i = -1;
        try {
            i = getLikeDao().delete(like);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    public int deleteLikesById(Long hostId){
        int i = -1;
        try {
            DeleteBuilder<UserInfo, Long> deleteBuilder =
                    getLikeDao().deleteBuilder();
            deleteBuilder.where().eq("hostUserId",hostId);
            i = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    public List<UserInfo> queryLikeByUserId(long hostId,long user_id) {
        List<UserInfo> likes = null;
        try {
            QueryBuilder<UserInfo, Long> userDaoQueryBuilder = getLikeDao().queryBuilder();
            PreparedQuery<UserInfo> query = userDaoQueryBuilder.where().eq("userId", user_id).and().eq("hostUserId",hostId).prepare();
            likes = getLikeDao().query(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return likes;
    }

    /**
     * Matches on the _id column rather than userId, and returns the first matching row or null.
     */
    public  UserInfo queryLikeByUser_id(long hostId,long user_id) {
        List<UserInfo> likes = null;
        try {
            QueryBuilder<UserInfo, Long> userDaoQueryBuilder = getLikeDao().queryBuilder();
            PreparedQuery<UserInfo> query = userDaoQueryBuilder.where().eq("_id", user_id).and().eq("hostUserId",hostId).prepare();
            likes = getLikeDao().query(query);
            if(likes!=null && likes.size()>0)
                return likes.get(0);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<UserInfo> queryLikeUsers(long hostId) {
        List<UserInfo> likes = null;
        try {
            QueryBuilder<UserInfo, Long> userDaoQueryBuilder = getLikeDao().queryBuilder();
            PreparedQuery<UserInfo> query = userDaoQueryBuilder.where().eq("hostUserId",hostId).prepare();
            likes = getLikeDao().query(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return likes;

    }

    public List<UserInfo> queryNewLikeUsers(long hostId) {
        List<UserInfo> likes = null;
        try {
            QueryBuilder<UserInfo, Long> userDaoQueryBuilder = getLikeDao().queryBuilder();
            // Selects the host's rows whose databaseState is 0.
            PreparedQuery<UserInfo> query = userDaoQueryBuilder.where().eq("databaseState", 0).and().eq("hostUserId",hostId).prepare();
            likes = getLikeDao().query(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return likes;

    }



}
