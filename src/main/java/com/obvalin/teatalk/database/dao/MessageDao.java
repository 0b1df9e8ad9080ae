/*
 * Persists chat messages at MessageContract.CONTENT_URI. Each row holds a msg_id, a numeric key,
 * an insert time, a message_value blob and a sync_server state. OutgoingMessage.toBytes produces
 * the blob on write and MessageFactory.create rebuilds the message on read, and both take the
 * owner's number. Rows can be addressed by msg_id or by key. insertKeys adds rows holding only a
 * key and sync state, which updateByKey can later fill in.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obvalin.teatalk.database.contract.MessageContract;
import com.obvalin.teatalk.model.MessageFactory;
import com.obvalin.teatalk.model.OutgoingMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageDao {

    /**
     * query All Messages whose sync_server is not 3, newest first
     */
    public static List<OutgoingMessage> queryAll(ContentResolver resolver, long ownNumber) {
        // Rows with sync_server 3 are left out, and the rest come newest first by insert_time.
        final List<OutgoingMessage> messages = new ArrayList<OutgoingMessage>();
        Cursor cursor = resolver.query(MessageContract.CONTENT_URI, null, "sync_server!=3",
                null, "insert_time DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messages.add(fromCursor(cursor, ownNumber));
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * return all messages mapped by key
     */
    public static HashMap<Long, OutgoingMessage> queryAllAsMap(ContentResolver resolver, long ownNumber) {
        final HashMap<Long, OutgoingMessage> messages = new HashMap<Long, OutgoingMessage>();
        // Unlike queryAll, this reads every row, including those with sync_server 3, in provider
        // order.
        Cursor cursor = resolver.query(MessageContract.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final OutgoingMessage msg = fromCursor(cursor, ownNumber);
                // Keyed by messageId, the value the writes store in the key column; if rows share
                // a value, the last one read wins.
                messages.put(msg.messageId, msg);
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Reports whether any row has this msg_id; a null cursor counts as not found.
     */
    public static boolean existsByMsgId(ContentResolver resolver, String msgId) {
        final String selection = "msg_id=?";
        final String[] selectionArgs = new String[] {
            msgId
        };
        Cursor cursor = resolver.query(MessageContract.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            // The result is captured before closing, so the cursor is released on both outcomes.
            final boolean found = cursor.moveToNext();
            cursor.close();
            if (found) {
                return true;
            }
        }
        return false;
    }

    /**
     * query message by msg_id
     */
    public static OutgoingMessage queryByMsgId(ContentResolver resolver, String msgId, long ownNumber) {
        // Stays null when no row matches or the cursor is null; only the first match is used.
        OutgoingMessage msg = null;
        final String selection = "msg_id=?";
        final String[] selectionArgs = new String[] {
            msgId
        };
        Cursor cursor = resolver.query(MessageContract.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                msg = fromCursor(cursor, ownNumber);
            }
            cursor.close();
        }
        return msg;
    }

    /**
     * update message by key
     */
    public static void updateByKey(ContentResolver resolver, OutgoingMessage msg, int syncServer, long ownNumber) {
        // msg.content is written as msg_id and msg.messageId as key, so the row keeps the key it
        // is matched by.
        final ContentValues values = toContentValues(msg.content, msg.messageId, msg.timestamp, msg.toBytes(ownNumber),
                syncServer);
        final String selection = "key=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(msg.messageId)
        };
        resolver.update(MessageContract.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * update message by msg_id
     */
    public static void updateByMsgId(ContentResolver resolver, OutgoingMessage msg, int syncServer, long ownNumber) {
        final ContentValues values = toContentValues(msg.content, msg.messageId, msg.timestamp, msg.toBytes(ownNumber),
                syncServer);
        // Matched by msg.content, the same value written to msg_id, so the row keeps its msg_id.
        final String selection = "msg_id=?";
        final String[] selectionArgs = new String[] {
            msg.content
        };
        resolver.update(MessageContract.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * update sync_server by msg_id
     */
    public static void updateSyncServer(ContentResolver resolver, String id, int syncServer) {
        final ContentValues values = new ContentValues();
        // Only sync_server changes; the stored blob, key and insert time are left untouched.
        values.put("sync_server", syncServer);
        final String selection = "msg_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        resolver.update(MessageContract.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * insert message
     */
    public static void insertMessage(ContentResolver resolver, OutgoingMessage msg, long ownNumber) {
        // The message's mode is stored in the sync_server column.
        final ContentValues values = toContentValues(msg.content, msg.messageId, msg.timestamp, msg.toBytes(ownNumber),
                msg.mode);
        resolver.insert(MessageContract.CONTENT_URI, values);
    }

    /**
     * insert keys
     */
    public static void insertKeys(ContentResolver resolver, List<Long> keys, int syncServer) {
        // Each new row carries only key and sync_server; msg_id, insert_time and message_value
        // stay unset. An empty key list leads to a bulk insert with no rows.
        final ContentValues[] values = new ContentValues[keys.size()];
        for (int i = 0, c = keys.size(); i < c; ++i) {
            values[i] = new ContentValues();
            values[i].put("key", keys.get(i));
            values[i].put("sync_server", syncServer);
        }
        resolver.bulkInsert(MessageContract.CONTENT_URI, values);
    }

    /**
     * delete message by key
     */
    public static void deleteByKey(ContentResolver resolver, long key) {
        final String selection = "key=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(key)
        };
        // Deletes every row with this key.
        resolver.delete(MessageContract.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * delete message by msg_id
     */
    public static void deleteByMsgId(ContentResolver resolver, String msgId) {
        final String selection = "msg_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(msgId)
        };
        // Deletes every row with this msg_id.
        resolver.delete(MessageContract.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * build a message from the current cursor row
     */
    private static OutgoingMessage fromCursor(Cursor cursor, long ownerId) {
        // Columns are read by name, so callers must query with a null projection. ownerId is
        // passed to the factory along with the row's values.
        return MessageFactory.create(
                cursor.getString(cursor.getColumnIndex("msg_id")),
                ownerId,
                cursor.getLong(cursor.getColumnIndex("key")),
                cursor.getLong(cursor.getColumnIndex("insert_time")),
                cursor.getBlob(cursor.getColumnIndex("message_value")),
                cursor.getInt(cursor.getColumnIndex("sync_server")));
    }

    /**
     * return ContentValues
     */
    private static ContentValues toContentValues(String msgId, long key, long insertedTime, byte[] value, int syncServer) {
        final ContentValues values = new ContentValues();
        // A null msg_id or blob is left out of the values rather than written as null, so an
        // update keeps the stored column instead of clearing it.
        if (msgId != null) {
            values.put("msg_id", msgId);
        }
        // key, insert_time and sync_server are always written, with whatever values are passed.
        values.put("key", key);
        values.put("insert_time", insertedTime);
        if (value != null) {
            values.put("message_value", value);
        }
        values.put("sync_server", syncServer);
        return values;
    }

}
