/*
 * Stores and reads chat messages in one table per session, named "message" plus the session id,
 * reached through a ContentResolver at URIs made by buildUri. Most public methods first check the
 * table with tableExists, which looks it up in sqlite_master, and many then call ensureTable so
 * the message_listen column exists before fromCursor reads it; insertMessage and markMessagesSent
 * create the table when it is absent. Reads turn rows into Payload objects with fromCursor, and
 * writes use toContentValues or single-column updates keyed by msg_id or msg_sequence. Query
 * failures are logged and yield an empty list, null, 0 or -1, while update, insert and delete
 * calls are not wrapped in try/catch.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnetix.message.Payload;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.conversation.TransferFactory;
import com.obvalin.teatalkavsdk.guagua.database.provider.SqliteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state: every method is static and takes the ContentResolver as a parameter, so
 * callers own the resolver and its lifetime.
 */
public class MessageDao2 {

    private static final String TAG = MessageDao2.class.getSimpleName();

    /**
     * Puts the table name in the URI path and adds notify=true to the query string; for example
     * buildUri("message42") gives the authority URI followed by "/message42?notify=true", and
     * tableExists passes "Sqlite_master" the same way.
     */
    public static Uri buildUri(String param) {
        final String url = "content://com.obvalin.teatalkavsdk.guagua.user" + "/" +
                param + "?notify=true";
        return Uri.parse(url);
    }


    /**
     * Returns every row whose msg_status is not 4, highest msg_local_sequence first; the list is
     * never null and is empty when the table is missing.
     */
    public static List<Payload> loadAllMessages(ContentResolver resolver, String sessionId) {
        List<Payload> messages = new ArrayList<Payload>();
        String tableName = "message" + sessionId;
        // A missing table is not an error here: nothing is created, so reading an unknown session
        // leaves the database unchanged.
        if (!tableExists(resolver, tableName)) {
            Trace.T();
            return messages;
        }
        // The table is known to exist, so ensureTable is called with false and only adds
        // message_listen if needed; fromCursor reads that column on every row.
        ensureTable(resolver, sessionId, false);
        String[] args = new String[] {
        		String.valueOf(4)
        };
        String sql = "msg_status!=?";
        String orderBy = "msg_local_sequence DESC";
        Cursor cursor = null;
        try {
            cursor = resolver.query(buildUri(tableName), null, sql, args, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Payload rs = fromCursor(cursor);
                    messages.add(rs);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getSessionMessage->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Trace.T(messages.size());
        return messages;
    }

    
    /**
     * Returns rows in the half-open range (minSequence, maxSequence] of msg_local_sequence, in
     * ascending order, again skipping status 4; for minSequence 10 and maxSequence 20 the rows 11
     * to 20 come back, 10 excluded.
     */
    public static List<Payload> loadMessagesInSequenceRange(ContentResolver resolver, 
    		String sessionId, long minSequence, long maxSequence) {
        List<Payload> messages = new ArrayList<Payload>();
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            Trace.T();
            return messages;
        }
        ensureTable(resolver, sessionId, false);
        String[] args = new String[] {
        		String.valueOf(4),
        		String.valueOf(minSequence),
        		String.valueOf(maxSequence)        		
        };
        
        String sql = "msg_status!=? and msg_local_sequence>? and msg_local_sequence<=?";
        String orderBy = "msg_local_sequence ASC";
        Cursor cursor = null;
        try {
            cursor = resolver.query(buildUri(tableName), null, sql, args, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Payload rs = fromCursor(cursor);
                    messages.add(rs);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getSessionMessage->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Trace.T(messages.size());
        return messages;
    }

    /**
     * Reads msg_status straight from the cursor rather than through fromCursor; 0 is returned when
     * the table or the row is missing, so callers cannot tell "no row" from a stored status of 0.
     */
    public static int getMessageStatus(ContentResolver resolver, String sessionId, String msgId) {
        int status = 0;
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return status;
        }
        ensureTable(resolver, sessionId, false);
        String[] args = new String[] {
            msgId
        };
        String sql = "msg_id=?";
        Cursor cursor = null;
        try {
            cursor = resolver.query(buildUri(tableName),
                    null,
                    sql,
                    args,
                    null);
            if (cursor != null) {
                // Only the first matching row is read; with duplicate msg_id rows the result
                // depends on the provider's row order.
                if (cursor.moveToNext()) {
                    status = cursor.getInt(cursor
                            .getColumnIndex("msg_status"));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "findMessage->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Unlike getMessageStatus, this loops over all matches, so with duplicate msg_id rows the last
     * row the cursor yields wins; null means no table or no row.
     */
    public static Payload findMessage(ContentResolver resolver, String sessionId, String msgId) {
        Payload message = null;
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return message;
        }
        ensureTable(resolver, sessionId, false);
        String[] args = new String[] {
            msgId
        };
        String sql = "msg_id=?";
        Cursor cursor = null;
        try {
            cursor = resolver.query(buildUri(tableName),
                    null,
                    sql,
                    args,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    message = fromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "findMessage->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Returns msg_sequence for the msg_id, or -1 when the table or row is missing; this method
     * skips ensureTable because it reads no column beyond msg_sequence.
     */
    public static long getMessageSequence(ContentResolver resolver, String sessionId,
            String msgId) {
        long sequence = -1;
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return sequence;
        }
        String[] args = new String[] {
            msgId
        };
        String sql = "msg_id=?";
        Cursor cursor = null;
        try {
            cursor = resolver.query(buildUri(tableName),
                    null,
                    sql,
                    args,
                    null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    sequence = cursor.getLong(cursor
                            .getColumnIndex("msg_sequence"));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "findMessage->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sequence;
    }

    /**
     * Returns the single row with the highest msg_local_sequence among rows whose status is not 4
     * and whose msg_delete is 0, so rows flagged by markMessageDeleted are left out.
     */
    public static Payload getLastMessage(ContentResolver resolver, String sessionId) {
        Payload message = null;
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return message;
        }
        ensureTable(resolver, sessionId, false);
        String[] args = new String[] {
        		String.valueOf(4)
        };
        // 借助 selection 拼接 order by 与 limit，只取本地序列最大的一条
        String sql = "msg_status!=? and msg_delete =0" + ") order by " + 
        		"msg_local_sequence desc" + " limit (" + "1";

        Cursor cursor = null;
        
        try {
            cursor = resolver.query(buildUri(tableName),
                    null,
                    sql,
                    args,
                    null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    message = fromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getLastMessage->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Picks, among rows whose msg_status equals 4, the one with the newest msg_local_datatime;
     * these are exactly the rows the two load methods and getLastMessage leave out.
     */
    public static Payload getDraftMessage(ContentResolver resolver, String sessionId) {
        Payload message = null;
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return message;
        }
        String[] args = new String[] {
        		String.valueOf(4)
        };
        String sql = "msg_status=?";
        String orderBy = "msg_local_datatime desc";
        Cursor cursor = null;
        try {
            cursor = resolver.query(buildUri(tableName),
                    null,
                    sql,
                    args,
                    orderBy);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    message = fromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getDraftMessage->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * 更新状态
     */
    public static void updateMessageStatus(ContentResolver resolver, int status, String sessionId,
            String msgId, long sequence, long clientRangeSequence, long date) {
        Trace.T(sessionId + " " + msgId);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        ContentValues values = new ContentValues();
        if (getMessageStatus(resolver, sessionId, msgId) != 2
                || status != 1) {
            values.put("msg_status", status);
        }
        // Zero or negative date, sequence and clientRangeSequence are treated as "not supplied"
        // and leave those columns as they are; a positive date sets both msg_datatime and
        // msg_local_datatime to the same value.
        if (date > 0) {
            values.put("msg_datatime", date);
            values.put("msg_local_datatime", date);
        }
        if (sequence > 0) {
            values.put("msg_sequence", sequence);
        }
        if (clientRangeSequence > 0) {
            values.put("msg_local_sequence", clientRangeSequence);
        }

        String sql = "msg_id=?";
        final String[] args = new String[]
        {
            msgId
        };
        // The status lookup above and this update are separate provider calls, so the 2-to-1 check
        // holds only if nothing changes the row between them.
        resolver.update(buildUri(tableName), values, sql, args);
    }

    /**
     * Sets msg_file_status for one msg_id; resetPendingStatus later rewrites file status 2 to 1,
     * so values written here take part in that reset.
     */
    public static void updateFileStatus(ContentResolver resolver, int reason, String sessionId,
            String msgId) {
        Trace.T(msgId);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msg_file_status", reason);
        String sql = "msg_id=?";
        final String[] args = new String[]
        {
            msgId
        };
        resolver.update(buildUri(tableName), values, sql, args);
    }


    /**
     * msg_thumb_status is written only here: toContentValues leaves it out on insert and
     * fromCursor never reads it into the Payload.
     */
    public static void updateThumbStatus(ContentResolver resolver, int reason, String sessionId,
            String msgId) {
        Trace.T(msgId);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msg_thumb_status", reason);
        String sql = "msg_id=?";
        final String[] args = new String[]
        {
            msgId
        };
        resolver.update(buildUri(tableName), values, sql, args);
    }

    /**
     * 获取未读消息数
     */
    public static int getUnreadMessageCount(ContentResolver resolver, String sessionId) {
        int count = 0;
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return count;
        }
        String[] columns = new String[] {
            "count(*)"
        };

        Cursor cursor = null;
        try {
            // The projection "count(*)" makes the provider return one row with the count in column
            // 0.
            cursor = resolver.query(buildUri(tableName),
                    columns, "msg_read=0",
                    null,
                    null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getUnreadMessageCount->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
    

    /**
     * 获取本地时序最大值
     */
    public static long getMaxLocalSequence(ContentResolver resolver, String sessionId) {
        long localSequence = 0;
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return localSequence;
        }
        String[] columns = new String[] {
            "max(msg_local_sequence) as ls"
        };

        Cursor cursor = null;
        try {
            cursor = resolver.query(buildUri(tableName), columns, null, null, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    localSequence = cursor.getLong(cursor.getColumnIndex("ls"));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getMaxLocalSequence->");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localSequence;
    }

    /**
     * 插入消息
     */
    public static void insertMessage(ContentResolver resolver, Payload message,
            String sessionId) {
        Trace.T2(sessionId);
        final String tableName = "message" + sessionId;
        ensureTable(resolver, sessionId, true);
        final ContentValues values = toContentValues(message);
        resolver.insert(buildUri(tableName), values);
    }

    /**
     * 清空消息表
     */
    public static void clearMessages(ContentResolver resolver, String sessionId) {
        Trace.T(sessionId);
        final String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        resolver.delete(buildUri(tableName), null, null);
    }

    
    /**
     * 删除消息
     */
    public static void deleteMessage(ContentResolver resolver, String sessionId, String messageId) {
        Trace.T(sessionId + " " + messageId);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        String sql = "msg_id=?";
        final String[] args = new String[]
        {
            messageId
        };
        resolver.delete(buildUri(tableName), sql, args);
    }

    /**
     * 标记删除
     */
    public static void markMessageDeleted(ContentResolver resolver, String sessionId, long sequence) {
        Trace.T(sessionId + " " + sequence);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        String sql = "msg_sequence=?";
        final String[] args = new String[]
        {
            String.valueOf(sequence)
        };
        ContentValues values = new ContentValues();
        values.put("msg_delete", 1);
        resolver.update(buildUri(tableName), values, sql, args);
    }

    /**
     * 标记已发送消息
     */
    public static void markMessagesSent(ContentResolver resolver, String sessionId,
            List<Long> sequenceList) {
        Trace.T(sessionId);
        // A null list does nothing, while an empty list drops the "not in" part and so moves every
        // direction 0, status 1 row to status 2.
        if (sequenceList != null) {
            String tableName = "message" + sessionId;
            ensureTable(resolver, sessionId, true);
            StringBuilder sbFilter = new StringBuilder();
            StringBuilder sbSequence = new StringBuilder();
            for (Long sequence : sequenceList) {
                sbSequence.append(sequence.longValue()).append(",");
            }
            if (sequenceList.size() > 0) {
                // Removes the trailing comma left by the loop; the size check guards it, since an
                // empty builder would give a negative start index.
                sbSequence.delete(sbSequence.length() - 1, sbSequence.length());
                sbFilter.append("msg_sequence").append(" not in ");
                sbFilter.append("(").append(sbSequence.toString()).append(")");
                sbFilter.append(" and ");
            }
            sbFilter.append("msg_direction").append("=")
                    .append(0);
            sbFilter.append(" and ");
            sbFilter.append("msg_status").append("=")
                    .append(1);

            ContentValues cv = new ContentValues();
            cv.put("msg_status", 2);
            resolver.update(buildUri(tableName), cv, sbFilter.toString(), null);
        }
    }

    /**
     * Guards against a null resolver and an empty session id before building the table name; other
     * methods take no such precautions.
     */
    public static void markAllRead(ContentResolver resolver, String sessionId) {
        if (TextUtils.isEmpty(sessionId) || resolver == null) {
            return;
        }
        String tableName = "message" + sessionId;
        if (!MessageDao2.tableExists(resolver, tableName)) {
            return;
        }
        ensureTable(resolver, sessionId, false);
        // The table name comes from formatting the session id into raw SQL, so the id must form a
        // valid table name suffix.
        SqliteUtils.execSql(resolver, String.format("UPDATE message%s SET msg_read=1 WHERE msg_read=0",
                sessionId));
    }

    /**
     * 标记已读
     */
    public static void markMessageRead(ContentResolver resolver, String sessionId,
            String messageId) {
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        ensureTable(resolver, sessionId, false);
        String sql = "msg_id=?";
        final String[] args = new String[]
        {
            messageId
        };
        ContentValues values = new ContentValues();
        values.put("msg_read", 1);
        resolver.update(buildUri(tableName), values, sql, args);
    }

    /**
     * 重置消息状态和文件状态
     */
    public static void resetPendingStatus(ContentResolver resolver, String sessionId) {
        Trace.T(sessionId);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            // Unlike the other methods, a missing table here is logged as an error.
            Logger.error(TAG, "no such table! tableName=" + tableName);
            return;
        }
        ensureTable(resolver, sessionId, false);
        SqliteUtils.execSql(resolver, String.format("UPDATE message%s SET msg_status=3 WHERE msg_status=5",
        		sessionId));

        SqliteUtils.execSql(resolver, String.format("UPDATE message%s SET msg_file_status=1 WHERE msg_file_status=2",
                sessionId));
    }

    /**
     * 更新数据
     */
    public static int updateMessageRecord(ContentResolver resolver, Payload msg, String sessionId) {
        int count = 0;
        Trace.T(sessionId);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return count;
        }
        ensureTable(resolver, sessionId, false);
        String sql = "msg_id=?";
        final String[] args = new String[]
        {
            msg.getLabel()
        };
        count = resolver.update(buildUri(tableName), toContentValues(msg), sql, args);
        if (count > 0) {
            Logger.debug(TAG, "Update success! lineNum = " + String.valueOf(count));
        } else {
            Logger.debug(TAG, "Update failed! messageId = " + msg.getLabel()
                    + " / sessionId = " + sessionId);
        }
        return count;
    }

    /**
     * Maps each Payload getter to one column, the reverse of fromCursor, so a field added to one
     * must be added to the other to survive a round trip.
     */
    private static ContentValues toContentValues(Payload message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getLabel());
        values.put("msg_direction", message.getCount());
        values.put("msg_type", message.getStatus());
        values.put("msg_content", message.getKey());
        values.put("msg_from", message.getTimestamp());
        values.put("msg_to", message.getSize());
        values.put("msg_status", message.getPriority());
        values.put("msg_file_status", message.getLimit());
        values.put("msg_datatime", message.getOffset());
        values.put("msg_local_datatime", message.getLength());
        values.put("msg_content", message.getKey());
        // Booleans are stored as 1 or 0, and fromCursor reads any non-zero value back as true.
        values.put("msg_read", message.isHidden() ? 1 : 0);
        values.put("msg_sequence", message.getStart());
        values.put("msg_local_sequence", message.getEnd());
        values.put("msg_delete", message.isLocked() ? 1 : 0);
        // The two BLOB columns hold the Payload's own serialized forms, read back by fromBytes and
        // parse.
        values.put("msg_tos", message.toBytes());
        values.put("msg_multimedia", message.serialize());
        values.put("message_listen", message.isLoaded() ? 1 : 0);

        return values;
    }

    /**
     * The msg_type column is read twice: once to pick the Payload subtype through TransferFactory
     * and again to store it with setStatus.
     */
    private static Payload fromCursor(Cursor cursor) {
        // getColumnIndex gives -1 for a column the cursor lacks, so every column named here,
        // message_listen included, must be in the table; that is what ensureTable keeps true.
        Payload message = TransferFactory.create(cursor.getInt(
                cursor.getColumnIndex("msg_type")));
        message.setLabel(
                cursor.getString(cursor.getColumnIndex("msg_id")));
        message.setCount(cursor.getInt(
                cursor.getColumnIndex("msg_direction")));
        message.setStatus(cursor.getInt(
                cursor.getColumnIndex("msg_type")));
        message.setKey(cursor.getString(
                cursor.getColumnIndex("msg_content")));
        message.setTimestamp(cursor.getLong(
                cursor.getColumnIndex("msg_from")));
        message.setSize(cursor.getLong(
                cursor.getColumnIndex("msg_to")));
        message.setPriority(cursor.getInt(
                cursor.getColumnIndex("msg_status")));
        message.setLimit(cursor.getInt(
                cursor.getColumnIndex("msg_file_status")));
        message.setOffset(cursor.getLong(
                cursor.getColumnIndex("msg_datatime")));
        message.setLength(cursor.getLong(
                cursor.getColumnIndex("msg_local_datatime")));
        message.setHidden(cursor.getInt(
                cursor.getColumnIndex("msg_read")) != 0);
        message.setStart(cursor.getLong(
                cursor.getColumnIndex("msg_sequence")));
        message.setEnd(cursor.getLong(
                cursor.getColumnIndex("msg_local_sequence")));
        message.setLocked(cursor.getInt(
        		cursor.getColumnIndex("msg_delete")) != 0);
        message.fromBytes(cursor.getBlob(
                cursor.getColumnIndex("msg_tos")));

        message.parse(cursor.getBlob(
                cursor.getColumnIndex("msg_multimedia")));
        message.setLoaded(cursor.getInt(
                cursor.getColumnIndex("message_listen")) !=0);
        return message;
    }

    /**
     * Looks the name up in sqlite_master through the provider; a null name, a null cursor or any
     * exception all count as "no table".
     */
    private static boolean tableExists(ContentResolver resolver, String tableName) {
        boolean existed = false;
        if (tableName != null) {
            Cursor cursor = null;
            try {
                String selection = "type ='table' and name =?"; // 查询表是否存在
                cursor = resolver.query(buildUri("Sqlite_master"), null,
                        selection, new String[] { tableName }, null);
                if (cursor != null) {
                    // getCount is used instead of moving the cursor, so any number of matches
                    // above zero means the table exists.
                    existed = cursor.getCount() > 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Trace.T("" + existed);
        }
        return existed;
    }

    /**
     * Sets msg_read to 1 only on unread rows with msg_direction 1, leaving direction 0 rows as
     * they are.
     */
    public static void markIncomingRead(ContentResolver resolver, String sessionId) {
        Trace.T(sessionId);
        String tableName = "message" + sessionId;
        if (!tableExists(resolver, tableName)) {
            return;
        }
        ensureTable(resolver, sessionId, false);
        String where = "msg_direction=1 and msg_read=0";
        ContentValues cv = new ContentValues();
        cv.put("msg_read", 1);
        resolver.update(buildUri(tableName), cv, where, null);
    }

    /**
     * With checkExist true a missing table is created with every column; an existing table, or any
     * table when checkExist is false, only gets message_listen added as an integer column with
     * default 0 if it lacks one.
     */
    private static void ensureTable(ContentResolver resolver, String sessionId, boolean checkExist) {
        final String tableName = "message"
                + sessionId;
        // A null resolver skips all work silently, so callers get no error and the table may stay
        // missing.
        if (resolver != null) {
            if (checkExist) {
                if (!tableExists(resolver, tableName)) {
                    SqliteUtils.execSql(resolver, String.format("CREATE TABLE IF NOT EXISTS %s ("
                            + "msg_id TEXT,"
                            + "msg_direction INTEGER,"
                            + "msg_content TEXT,"
                            + "msg_type INTEGER,"
                            + "msg_from INT64,"
                            + "msg_to INT64,"
                            + "msg_datatime INT64,"
                            + "msg_local_datatime INT64,"
                            + "msg_thumb_status INTEGER,"
                            + "msg_status INTEGER,"
                            + "msg_file_status INTEGER,"
                            + "msg_read INTEGER,"
                            + "msg_sequence INT64,"
                            + "msg_local_sequence INT64,"
                            + "msg_delete INTEGER,"
                            + "msg_tos BLOB,"
                            + "msg_multimedia BLOB,"
                            + "message_listen INTEGER DEFAULT 0"
                            + ");",
                            tableName));
                } else {
                    // Older tables can lack message_listen, which the create statement includes;
                    // adding it here lets fromCursor and toContentValues use it on every table.
                    if (!SqliteUtils.hasSqlMatch(resolver, tableName,
                            "message_listen")) {
                        SqliteUtils.addIntegerColumn(resolver, tableName, "message_listen", 0);
                    }
                }
            } else {
                if (!SqliteUtils.hasSqlMatch(resolver, tableName, "message_listen")) {
                    SqliteUtils.addIntegerColumn(resolver, tableName, "message_listen", 0);
                }
            }
        }
    }
}
