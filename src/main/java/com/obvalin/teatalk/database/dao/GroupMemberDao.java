/*
 * Maintains group membership rows, each pairing a group_id with a user_id, at
 * GroupMemberContract.CONTENT_URI. Lookups either return a group's member ids or test whether one
 * pair is stored. addMembers calls exists for each candidate and then issues one bulk insert, so
 * adding costs one read per user plus a single write. Deletes remove either one pair or every
 * member of a group.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obvalin.teatalk.database.contract.GroupMemberContract;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberDao {

    /**
     * get user id list info
     */
    public static List<Long> queryUserIds(ContentResolver resolver, long groupId) {
        // Exceptions during the query are printed and swallowed; ids gathered before the failure
        // are still returned.
        final List<Long> members = new ArrayList<Long>();
        final String selection = "group_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(groupId)
        };
        Cursor cursor = null;
        try {
            cursor = resolver.query(GroupMemberContract.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    members.add(cursor.getLong(cursor.getColumnIndex("user_id")));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return members;
    }

    /**
     * Whether the user is in the group
     */
    public static boolean exists(ContentResolver resolver, long groupId, long userId) {
        // Both ids must match in the same row.
        final String selection = "group_id=? and user_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(groupId), String.valueOf(userId)
        };
        Cursor cursor = null;
        try {
            cursor = resolver.query(GroupMemberContract.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                // One matching row is enough. The finally block still closes the cursor on this
                // early return.
                if (cursor.moveToNext()) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Also reached when the query throws, so a failed lookup reads as not a member.
        return false;
    }

    /**
     * add groupMembers, skipping ownNumber and members already stored
     */
    public static void addMembers(ContentResolver resolver, long groupId, long ownNumber, List<Long> userIds) {
        // Does nothing for an empty list or for a group id of zero or less.
        if (userIds.size() > 0 && groupId > 0) {
            // Removes only the first occurrence of ownNumber, changing the caller's list in place.
            // For example, [7, 3, 7] with ownNumber 7 becomes [3, 7], and the remaining 7 then
            // goes through the checks below like any other id.
            for (int i = 0; i < (userIds.size()); i++) {
                if (userIds.get(i) == ownNumber) {
                    userIds.remove(i);
                    break;
                }
            }
            final List<ContentValues> values = new ArrayList<ContentValues>();
            for (int i = 0, c = userIds.size(); i < c; ++i) {
                final long userId = userIds.get(i);
                // Ids of zero or less are skipped. Duplicates within the list are not filtered
                // here, because exists only sees rows already stored.
                if (userId > 0) {
                    if (!exists(resolver, groupId, userId)) {
                        final ContentValues value = new ContentValues();
                        value.put("group_id", groupId);
                        value.put("user_id", userId);
                        values.add(value);
                    }
                }

            }
            // The bulk insert is skipped when every candidate was filtered out.
            if (values.size() > 0) {
                final ContentValues[] content = new ContentValues[values.size()];
                values.toArray(content);
                resolver.bulkInsert(GroupMemberContract.CONTENT_URI, content);
            }
        }
    }

    /**
     * delete groupMember
     */
    public static void deleteByGroupId(ContentResolver resolver, long groupId) {
        final String selection = "group_id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(groupId)
        };
        // Removes every member row of the group in one call.
        resolver.delete(GroupMemberContract.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * delete groupMember
     */
    public static void deleteMember(ContentResolver resolver, long groupId, long userId) {
        final String selection = "group_id=? and user_id=?";
        final String[] selectionArgs = new String[] {
                String.valueOf(groupId), String.valueOf(userId)
        };
        // Removes only this user's row in this group.
        resolver.delete(GroupMemberContract.CONTENT_URI, selection, selectionArgs);
    }
}
