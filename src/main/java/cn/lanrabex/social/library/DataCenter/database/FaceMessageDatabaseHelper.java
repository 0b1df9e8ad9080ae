/*
 * Stores chat message rows (SendIMPushContent) and conversation rows (FaceIMConversation) in one
 * SQLite file through ORMLite, behind a process-wide shared helper. Callers get the instance from
 * getHelper, which counts callers, and must call close once per getHelper call. Only the last
 * close shuts the database and drops the cached DAOs. Data methods fetch their DAO lazily through
 * the two cached getters and most filter by hostUserId, often together with targetUserId. Any
 * SQLException is printed and turned into a fallback return: -1 for writes, false for existence
 * checks, 0 for the count and null for other queries. Schema changes are applied step by step in
 * onUpgrade.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.Utils.LogUtil;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceMessageDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Android calls onCreate when this file has no database yet and onUpgrade when the stored
     * version is lower than DATABASE_VERSION below; for example a file still at version 1 gets
     * onUpgrade with 1 and 3.
     */
    private static final String DATABASE_NAME = "message.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 3;

    // the DAO objects we use to access the message tables
    private Dao<SendIMPushContent, Integer> sendIMPushContentDao = null;
    /**
     * Filled on the first getFaceConversationDao call and set back to null in close, so a later
     * helper fetches its own DAO.
     */
    private Dao<FaceIMConversation, Integer> conversationDao = null;

    /**
     * Private, so instances come only from getHelper; null is passed as the cursor factory.
     */
    private FaceMessageDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Log tag used by querySendIMPushContentsByBegin and its row mapper.
     */
    String TAG = FaceMessageDatabaseHelper.class.getSimpleName();

    /**
     * Counts the callers of getHelper; the helper is only really closed when the last one closes it.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    /**
     * Null before the first getHelper call and again after the close that brings the counter to 0.
     */
    private static FaceMessageDatabaseHelper helper = null;

    /**
     * Builds the helper only when none exists and raises the counter on every call, including
     * calls that return the existing instance, so each call needs exactly one matching close. For
     * example, three getHelper calls followed by two close calls leave the database open with the
     * counter at 1. The Context is used only when a new instance is built.
     */
    public static synchronized FaceMessageDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new FaceMessageDatabaseHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    /**
     * Runs for a new database file and also from onUpgrade after both tables are dropped; a
     * failure to create a table is only printed, so that table stays missing.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SendIMPushContent.class);
            TableUtils.createTable(connectionSource, FaceIMConversation.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each version step runs when oldVersion is below it, so an upgrade from 1 runs both ALTERs
     * and an upgrade from 2 runs only the draftTxt one. success becomes true once any ALTER
     * completes without an exception.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        //当新增一个ref字段的时候由1升到2
        boolean success = false;
        if (oldVersion < 2) {
            try {
                // Running the raw SQL through the DAO getter also creates and caches
                // sendIMPushContentDao during the upgrade.
                getSendIMPushContentDao().executeRaw("ALTER TABLE 'sendimpushcontent' ADD COLUMN ref TEXT;");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Trace: with oldVersion 2, if this ALTER throws, success stays false and both tables are
        // dropped below, so the stored message rows are lost as well.
        if (oldVersion < 3) {
            try {
                getFaceConversationDao().executeRaw("ALTER TABLE 'faceimconversation' ADD COLUMN draftTxt TEXT;");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // if no column could be added, re-create all tables.
        if(!success){
            // ignoreErrors is true, so a table that does not exist does not stop the drop. Unlike
            // the ALTER steps, a failure here leaves onUpgrade as a RuntimeException.
            try {
                TableUtils.dropTable(connectionSource, SendIMPushContent.class, true);
                TableUtils.dropTable(connectionSource, FaceIMConversation.class, true);
                onCreate(db,connectionSource);
            } catch (SQLException e) {
                 throw new RuntimeException(e);
            }

        }
    }


    /**
     * Every SendIMPushContent method goes through this getter, so the DAO is created on first use
     * and reused until close clears it.
     */
    public Dao<SendIMPushContent, Integer> getSendIMPushContentDao() throws SQLException {
        if (sendIMPushContentDao == null) {
            sendIMPushContentDao = getDao(SendIMPushContent.class);
        }
        return sendIMPushContentDao;
    }

    public Dao<FaceIMConversation, Integer> getFaceConversationDao() throws SQLException {

        if (conversationDao == null) {
            conversationDao = getDao(FaceIMConversation.class);
        }
        return conversationDao;
    }

    /**
     * Takes the same class lock that getHelper holds. Only the call that brings the counter to 0
     * closes the database, clears both DAOs and clears the instance, so the next getHelper builds
     * a fresh helper. If the counter is already 0, it drops to -1 and nothing is closed.
     */
    @Override
    public void close() {
        synchronized (FaceMessageDatabaseHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                sendIMPushContentDao = null;
                conversationDao = null;
                helper = null;
            }
        }
    }

    /**
     * check if this conversation has exist?
     */
    public boolean isConversationExist(long hostUserId, long targetUserId) {
        try {

            QueryBuilder<FaceIMConversation, Integer> queryBuilder = getFaceConversationDao().queryBuilder();
            Where<FaceIMConversation, Integer> where = queryBuilder.where();
            // Both ids must match; the full list is fetched only to test whether it holds at least
            // one row.
            PreparedQuery<FaceIMConversation> preparedQuery = where.eq("hostUserId", hostUserId).and().eq("targetUserId", targetUserId).prepare();
            List<FaceIMConversation> sendIMPushContents = getFaceConversationDao().query(preparedQuery);
            if (sendIMPushContents != null && sendIMPushContents.size() > 0)
                return true;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * query All Conversation
     */
    public List<FaceIMConversation> queryAllConversation(long hostUserId) {
        // Stays null if the query throws, so callers get null on error and an empty list when the
        // host has no conversations.
        List<FaceIMConversation> sendIMPushContents = null;
        try {

            QueryBuilder<FaceIMConversation, Integer> queryBuilder = getFaceConversationDao().queryBuilder();
            Where<FaceIMConversation, Integer> where = queryBuilder.where();
            PreparedQuery<FaceIMConversation> preparedQuery = where.eq("hostUserId",hostUserId).prepare();
            sendIMPushContents = getFaceConversationDao().query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContents;
    }

    /**
     * query Conversation by hostUserId and targetUserId
     */
    public FaceIMConversation queryConversation(long hostUserId, long targetUserId) {
        FaceIMConversation faceIMConversation = null;
        try {
            QueryBuilder<FaceIMConversation, Integer> queryBuilder = getFaceConversationDao().queryBuilder();
            Where<FaceIMConversation, Integer> where = queryBuilder.where();
            PreparedQuery<FaceIMConversation> preparedQuery = where.eq("hostUserId", hostUserId).and().eq("targetUserId",targetUserId).prepare();
            // queryForFirst gives the first matching row or null when nothing matches; no ordering
            // is set, so with duplicate host/target rows which one comes back is not fixed.
            faceIMConversation = getFaceConversationDao().queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return faceIMConversation;
    }


    /**
     * Insert Conversation.
     */
    public int insertConversation(FaceIMConversation faceIMConversation) {
        // Holds the count returned by ORMLite create, which is 1 for an inserted row, or stays -1
        // when the insert throws.
        int i = -1;
        try {
            i = getFaceConversationDao().create(faceIMConversation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * update Conversation.
     */
    public int updateConversation(FaceIMConversation faceIMConversation) {
        int i = -1;
        try {
            // ORMLite update finds the row by the object's id field, so the object must carry the
            // id of a stored row; a result of 0 means no row had that id.
            i = getFaceConversationDao().update(faceIMConversation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * delete Conversation.
     */
    public int deleteConversation(FaceIMConversation faceIMConversation) {

        int i = -1;
        try {
            // Removes the row matching the object's id, not rows matching its host and target.
            i = getFaceConversationDao().delete(faceIMConversation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     *   delete Conversation
     */
    public int deleteConversation(long hostUserId, long targetUserId) {

        int i = -1;
        try {
            DeleteBuilder<FaceIMConversation, Integer> deleteBuilder =
                    getFaceConversationDao().deleteBuilder();
            // Deletes every conversation row for the pair, including duplicates, and returns how
            // many were removed, which is 0 when none existed.
            deleteBuilder.where().eq("hostUserId", hostUserId).and().eq("targetUserId", targetUserId);
            i = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }





    /**
     * Insert SendIMPushContent by table.
     */
    public int insertSendIMPushContent(SendIMPushContent sendIMPushContent) {
        int i = -1;
        try {
            i = getSendIMPushContentDao().create(sendIMPushContent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * update SendIMPushContent by table.
     */
    public int updateSendIMPushContent(SendIMPushContent sendIMPushContent) {
        int i = -1;
        try {
            i = getSendIMPushContentDao().update(sendIMPushContent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * update the id of a SendIMPushContent.
     */
    public int updateSendIMPushContent(SendIMPushContent sendIMPushContent, int id) {

        int i = -1;
        try {
            // ORMLite updateId finds the stored row by the object's current id and changes that
            // row's id to the new value.
            i = getSendIMPushContentDao().updateId(sendIMPushContent, id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * delete SendIMPushContent by table.
     */
    public int deleteSendIMPushContent(SendIMPushContent sendIMPushContent) {

        int i = -1;
        try {
            i = getSendIMPushContentDao().delete(sendIMPushContent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * delete SendIMPushContent by table.
     */
    public int deleteSendIMPushContent(List<SendIMPushContent> sendIMPushContent) {
        int i = -1;
        try {
            // Deletes the rows whose ids match the list items in one call and returns the number
            // removed.
            i = getSendIMPushContentDao().delete(sendIMPushContent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * delete SendIMPushContent by host and target user.
     */
    public int deleteSendIMPushContentById(long sourceId, long targetId) {
        int i = -1;
        try {
            DeleteBuilder<SendIMPushContent, Integer> deleteBuilder =
                    getSendIMPushContentDao().deleteBuilder();
            // Uses the same host/target filter as deleteConversation but on message rows; the two
            // deletes are independent, so removing a conversation does not remove its messages.
            deleteBuilder.where().eq("hostUserId", sourceId).and().eq("targetUserId", targetId);
            i = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * query SendIMPushContent by id.
     */
    public SendIMPushContent querySendIMPushContentById(int id) {
        SendIMPushContent sendIMPushContent = null;
        try {
            // Primary-key lookup; the result is null both when no row has the id and when the
            // query throws.
            sendIMPushContent = getSendIMPushContentDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContent;
    }

    /**
     * query all SendIMPushContent of the host user.
     */
    public List<SendIMPushContent> queryAllSendIMPushContents(long hostUserId) {
        List<SendIMPushContent> sendIMPushContents = null;
        try {
            QueryBuilder<SendIMPushContent, Integer> queryBuilder = getSendIMPushContentDao().queryBuilder();
            Where<SendIMPushContent, Integer> where = queryBuilder.where();
            PreparedQuery<SendIMPushContent> preparedQuery = where.eq("hostUserId",hostUserId).prepare();
            sendIMPushContents = getSendIMPushContentDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContents;
    }

    /**
     * query SendIMPushContent.
     */
    public List<SendIMPushContent> querySendIMPushContents(long sourceId, long targetId) {
        List<SendIMPushContent> sendIMPushContents = null;
        try {
            QueryBuilder<SendIMPushContent, Integer> queryBuilder = getSendIMPushContentDao().queryBuilder();
            Where<SendIMPushContent, Integer> where = queryBuilder.where();
            PreparedQuery<SendIMPushContent> preparedQuery = where.eq("hostUserId", sourceId).and().eq("targetUserId",targetId).prepare();
            sendIMPushContents = getSendIMPushContentDao().query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContents;
    }


    /**
     * query up to 20 SendIMPushContent starting at the given row offset.
     */
    public List<SendIMPushContent> querySendIMPushContentsByBegin(long sourceId, long targetId,int page) {
        List<SendIMPushContent> sendIMPushContents = null;
        LogUtil.logDebug(TAG,"querySendIMPushContentsByBegin");
        try {


            // The two ids are bound as ? parameters, while page is appended as the number of
            // matching rows to skip; for example, page 40 returns matching rows 41 to 60. There is
            // no ORDER BY, so which rows fall in a window follows SQLite's row order.
            String sql = "SELECT * FROM sendimpushcontent WHERE hostUserId = ? AND targetUserId = ? limit 20 offset "+page;
            GenericRawResults<SendIMPushContent> rawDeveloperResults =
                    getSendIMPushContentDao().queryRaw(sql, new RawRowMapper<SendIMPushContent>() {
                            @Override
                            public SendIMPushContent mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                                // columnNames and resultColumns are all of the columns from the table
                                for(int i=0;i<resultColumns.length;i++){
                                    LogUtil.logDebug(TAG, i + "-" + columnNames[i] + "--" + resultColumns[i]);
                                }
                                SendIMPushContent sendIMPushContent = new SendIMPushContent();

                                // Columns are read by position, so this mapping depends on the
                                // table's column order, and index 2 is never read. Indexes 4 to 9
                                // must hold numeric text, because Long.valueOf and Integer.valueOf
                                // throw NumberFormatException otherwise.
                                sendIMPushContent.setVideo_url(resultColumns[0]);
                                sendIMPushContent.setContent(resultColumns[1]);
                                sendIMPushContent.setVideoThumUrl(resultColumns[3]);
                                sendIMPushContent.setTime(Long.valueOf(resultColumns[4]));
                                sendIMPushContent.setHostUserId(Long.valueOf(resultColumns[5]));
                                sendIMPushContent.setTargetUserId(Long.valueOf(resultColumns[6]));
                                sendIMPushContent.setSendType(Integer.valueOf(resultColumns[7]));
                                sendIMPushContent.setDirection(Integer.valueOf(resultColumns[8]));
                                sendIMPushContent.setDeliveryState(Integer.valueOf(resultColumns[9]));

                                return sendIMPushContent;
                            }
                        }, String.valueOf(sourceId), String.valueOf(targetId));


            // Iterating the raw results runs each row through the mapper above. The list is
            // created only after queryRaw succeeds, so a failing query returns null.
            sendIMPushContents = new ArrayList<>();
            for (SendIMPushContent sendIMPushContent : rawDeveloperResults) {
                sendIMPushContents.add(sendIMPushContent);
            }


            LogUtil.logDebug(TAG,"sendIMPushContents.size = "+sendIMPushContents.size());

            for(int i=0;i<sendIMPushContents.size();i++){
                LogUtil.logDebug(TAG,"Content = "+sendIMPushContents.get(i).getContent());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContents;
    }


    /**
     * query SendIMPushContent that has a video.
     */
    public List<SendIMPushContent> querySendIMPushContentsWithVideos(long sourceId, long targetId) {
        List<SendIMPushContent> sendIMPushContents = null;
        try {

            QueryBuilder<SendIMPushContent, Integer> queryBuilder = getSendIMPushContentDao().queryBuilder();
            Where<SendIMPushContent, Integer> where = queryBuilder.where();
            // Only rows whose video_url is not NULL match; an empty string still counts.
            PreparedQuery<SendIMPushContent> preparedQuery = where.isNotNull("video_url").and().eq("hostUserId", sourceId).and().eq("targetUserId", targetId).prepare();

            sendIMPushContents = getSendIMPushContentDao().query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContents;
    }




    /**
     * query SendIMPushContent by direction and deliveryState.
     */
    public List<SendIMPushContent> querySendIMPushContents(long hostUserId,int direction, int deliveryState) {
        List<SendIMPushContent> sendIMPushContents = null;
        try {

            QueryBuilder<SendIMPushContent, Integer> queryBuilder = getSendIMPushContentDao().queryBuilder();
            Where<SendIMPushContent, Integer> where = queryBuilder.where();
            // Unlike the other message queries, this one has no targetUserId filter, so it covers
            // every conversation of the host.
            PreparedQuery<SendIMPushContent> preparedQuery = where.eq("direction", direction).and().eq("deliveryState", deliveryState).and().eq("hostUserId",hostUserId).prepare();

            sendIMPushContents = getSendIMPushContentDao().query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContents;
    }


    /**
     * query new SendIMPushContent (deliveryState 0, direction 0).
     */
    public List<SendIMPushContent> queryNewSendIMPushContents(long sourceId, long targetId) {
        List<SendIMPushContent> sendIMPushContents = null;
        try {
            QueryBuilder<SendIMPushContent, Integer> queryBuilder = getSendIMPushContentDao().queryBuilder();
            Where<SendIMPushContent, Integer> where = queryBuilder.where();
            // Rows with deliveryState 0 and direction 0 are the "new" rows here;
            // querySizeNewSendIMPushContents uses the identical filter.
            PreparedQuery<SendIMPushContent> preparedQuery =
                    where.eq("hostUserId", sourceId).and().eq("targetUserId",targetId).and().eq("deliveryState", 0).and().eq("direction", 0).prepare();
            sendIMPushContents = getSendIMPushContentDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sendIMPushContents;
    }

    /**
     * query the number of new SendIMPushContent.
     */
    public int querySizeNewSendIMPushContents(long sourceId, long targetId) {
        // Loads every matching row and returns the list size; the result is 0 both when nothing
        // matches and when the query throws.
        int i = 0;
        try {
            QueryBuilder<SendIMPushContent, Integer> queryBuilder = getSendIMPushContentDao().queryBuilder();
            Where<SendIMPushContent, Integer> where = queryBuilder.where();
            PreparedQuery<SendIMPushContent> preparedQuery =
                    where.eq("hostUserId", sourceId).and().eq("targetUserId",targetId).and().eq("deliveryState", 0).and().eq("direction", 0).prepare();
            List<SendIMPushContent> sendIMPushContents = getSendIMPushContentDao().query(preparedQuery);
            if(sendIMPushContents!=null){
                i = sendIMPushContents.size();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

}
