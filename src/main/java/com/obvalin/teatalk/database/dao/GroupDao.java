/*
 * Reads and writes group records at GroupContract.CONTENT_URI, mapping each row to a ChatSession.
 * Rows are keyed by group_id, which holds ChatSession.id. toContentValues and fromCursor define
 * the column mapping, and queryOne and queryList share the cursor handling behind the lookup
 * methods. The partial updaters write only the columns they name. fromCursor reads group_is_top
 * into pinned, but no method here writes that column.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obvalin.teatalk.database.contract.GroupContract;
import com.obvalin.teatalk.model.ChatSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupDao {

    /**
     * query All groups
     */
    public static List<ChatSession> queryAll(ContentResolver resolver) {
        // A null selection returns every group, in provider order.
        return queryList(resolver, null, null);
    }

    /**
     * query group by groupId
     */
    public static ChatSession queryByGroupId(ContentResolver resolver, long groupId) {
        // Returns null when no group has this id; if several rows match, only the first is
        // returned.
        return queryOne(resolver, "group_id=?", new String[] {
            String.valueOf(groupId)
        });
    }

    /**
     * update group
     */
    public static void updateGroup(ContentResolver resolver, ChatSession group) {
        // Writes the full mapped row, including group_id itself, over every row with this id.
        final String selection = "group_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(group.id)
        };
        resolver.update(GroupContract.CONTENT_URI, toContentValues(group), selection, selectionArgs);
    }

    /**
     * update group name and version
     */
    public static void updateNameAndVersion(ContentResolver resolver, long id, String name, long time) {
        final String selection = "group_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        // Only name and version change; max count, creator and message type keep their stored
        // values.
        final ContentValues values = new ContentValues();
        values.put("group_name", name);
        values.put("group_version", time);
        resolver.update(GroupContract.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * insert group
     */
    public static void insertGroup(ContentResolver resolver, ChatSession group) {
        // Exceptions from the insert are caught and only printed, so the method returns normally
        // whether or not the row was stored.
        try {
            resolver.insert(GroupContract.CONTENT_URI, toContentValues(group));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * delete group
     */
    public static void deleteByGroupId(ContentResolver resolver, long groupId) {
        final String selection = "group_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(groupId)
        };
        resolver.delete(GroupContract.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * select all group as map
     */
    public static HashMap<Long, ChatSession> queryAllAsMap(ContentResolver resolver) {
        final HashMap<Long, ChatSession> groups = new HashMap<Long, ChatSession>();
        Cursor cursor = resolver.query(GroupContract.CONTENT_URI, null, null, null, null);
        // A null cursor yields an empty map rather than null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final ChatSession group = fromCursor(cursor);
                // Keyed by group id; if two rows share an id, the one read later replaces the
                // earlier.
                groups.put(group.id, group);
            }
            cursor.close();
        }
        return groups;
    }

    /**
     * update group name, max count and version
     */
    public static void updateGroupInfo(ContentResolver resolver, ChatSession group) {
        final String selection = "group_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(group.id)
        };
        // Writes the same name and version columns as updateNameAndVersion, plus max count taken
        // from type.
        final ContentValues values = new ContentValues();
        values.put("group_name", group.name);
        values.put("group_max_count", group.type);
        values.put("group_version", group.lastTime);
        resolver.update(GroupContract.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * update messageType
     */
    public static void updateMessageType(ContentResolver resolver, long id, int messageType) {
        final String selection = "group_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        final ContentValues values = new ContentValues();
        // Only group_message_type changes; the rest of the row keeps its stored values.
        values.put("group_message_type", messageType);
        resolver.update(GroupContract.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * query Group
     */
    private static ChatSession queryOne(ContentResolver resolver, String selection, String[] selectionArgs) {
        // Stays null when the cursor is null or has no rows.
        ChatSession session = null;
        Cursor cursor = resolver.query(GroupContract.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                session = fromCursor(cursor);
            }
            cursor.close();
        }
        return session;
    }

    /**
     * query List<ChatSession>
     */
    private static List<ChatSession> queryList(ContentResolver resolver, String selection, String[] selectionArgs) {
        final List<ChatSession> groups = new ArrayList<ChatSession>();
        Cursor cursor = resolver.query(GroupContract.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                groups.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return groups;
    }

    /**
     * getMessageType
     * 
     * @return the group's message type, or -1 if not found
     */
    public static int getMessageType(ContentResolver resolver, long id) {
        // -1 is returned when no row matches, when the cursor is null, or when reading the column
        // throws.
        int type = -1;
        Cursor cursor = resolver.query(GroupContract.CONTENT_URI, null, "group_id=?", new String[] {
            String.valueOf(id)
        }, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Only the first matching row is read.
                    type = cursor.getInt(cursor.getColumnIndex("group_message_type"));
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            // Closed here as well because an exception before the close above would skip it and
            // leave the cursor open.
            if (cursor != null) {
                cursor.close();
            }
        }
        return type;
    }

    /**
     * toContentValues
     */
    private static ContentValues toContentValues(ChatSession entry) {
        final ContentValues values = new ContentValues();
        // group_is_top is not included, so inserts and full updates through this mapping do not
        // set it.
        values.put("group_id", entry.id);
        values.put("group_name", entry.name);
        values.put("group_max_count", entry.type);
        values.put("group_version", entry.lastTime);
        values.put("group_creator_id", entry.unreadCount);
        values.put("group_message_type", entry.sortOrder);
        return values;
    }

    /**
     * ChatSession from cursor
     */
    private static ChatSession fromCursor(Cursor cursor) {
        final ChatSession group = new ChatSession();
        // Columns are read by name, so the cursor needs every one of them, including group_is_top;
        // all callers query with a null projection.
        group.id = cursor.getLong(cursor.getColumnIndex("group_id"));
        group.name = cursor.getString(cursor.getColumnIndex("group_name"));
        group.type = cursor.getInt(cursor.getColumnIndex("group_max_count"));
        group.lastTime = cursor.getLong(cursor.getColumnIndex("group_version"));
        group.unreadCount = cursor.getLong(cursor.getColumnIndex("group_creator_id"));
        group.sortOrder = cursor.getInt(cursor.getColumnIndex("group_message_type"));
        // Any nonzero value marks the group as pinned.
        group.pinned = cursor.getInt(cursor.getColumnIndex("group_is_top")) == 0 ? false : true;
        return group;
    }

}
