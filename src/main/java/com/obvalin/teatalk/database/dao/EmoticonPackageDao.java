/*
 * Stores and reads emoticon package records through a ContentResolver, converting each UserInfo2
 * entry to and from a row of named columns. toContentValues and fromCursor are the two halves of
 * one column mapping. The query, upsert and update methods pass rows through them. Whole-table
 * delete and upsert use CONTENT_URI. Listing, the panel thumb path lookup and the single-column
 * updates use CONTENT_URI_LIST. Rows are matched by the id column, which holds the entry's file
 * id, and the class keeps no fields, so calls share nothing but the provider's data.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.api.d.Logger;
import com.obvalin.teatalk.database.contract.EmoticonPackageContract;
import com.obvalin.teatalk.model.UserInfo2;

import java.util.ArrayList;
import java.util.List;

public class EmoticonPackageDao {

    /**
     * Builds the full row used for both insert and update. Each column name here must match the
     * one fromCursor reads back, or a round trip loses that value. Getters are stored under column
     * names unlike their own, e.g. getFileSize goes to version and getCreateTime to size, so
     * change both methods together when a field is added or moved.
     */
    private static ContentValues toContentValues(UserInfo2 entry) {
        final ContentValues values = new ContentValues();

        values.put("id", entry.getFileId());
        values.put("version", entry.getFileSize());
        values.put("downloadIndex", entry.getSizeOnDisk());
        values.put("blocksize", entry.getRetryCount());
        values.put("size", entry.getCreateTime());
        values.put("progress", entry.getDownloaded());
        values.put("status", entry.getStatus());
        values.put("sequence", entry.getExpireTime());
        values.put("localSequence", entry.getUploaded());
        values.put("descProgress", entry.getTransferred());

        values.put("payType", entry.getRemoteUrl());
        values.put("price", entry.getLocalPath());

        values.put("name", entry.getTitle());
        values.put("token", entry.getFileName());
        values.put("description", entry.getThumbnailName());
        values.put("developers", entry.getSummary());
        values.put("thumbPath", entry.getPhotoPath());
        values.put("panelNorthPath", entry.getThumbPath());
        values.put("panelSelectPath", entry.getSelectedPath());
        values.put("panelThumbPath", entry.getNormalPath());
        values.put("descImgPath", entry.getBigPhotoPath());
        values.put("path", entry.getStoragePath());
        // Booleans are stored as 1 or 0; fromCursor reads any nonzero value back as true.
        values.put("isNew", entry.isFinished() ? 1 : 0);
        values.put("isOrdered", entry.isHidden() ? 1 : 0);
        values.put("hasUpload", entry.isChecked() ? 1 : 0);

        // Session key and token are written as strings and type and state as numbers, matching the
        // getString and getInt reads in fromCursor.
        values.put("thumbid", entry.getSessionKey());
        values.put("thumbsize", entry.getSessionType());
        values.put("descimageid", entry.getSessionToken());
        values.put("descimagesize", entry.getSessionState());

        return values;
    }

    /**
     * read an emoticon package from the current cursor row
     */
    private static UserInfo2 fromCursor(Cursor cursor) {
        // Reads every column by name through getColumnIndex, so column order does not matter, but
        // the cursor must contain all of these columns; queryByUri therefore queries with a null
        // projection.
        final UserInfo2 entry = new UserInfo2();
        entry.setFileId(cursor.getLong(cursor.getColumnIndex("id")));
        entry.setFileSize(cursor.getLong(cursor.getColumnIndex("version")));
        entry.setSizeOnDisk(cursor.getInt(cursor.getColumnIndex("downloadIndex")));
        entry.setRetryCount(cursor.getInt(cursor.getColumnIndex("blocksize")));
        entry.setCreateTime(cursor.getLong(cursor.getColumnIndex("size")));
        entry.setDownloaded(cursor.getInt(cursor.getColumnIndex("progress")));
        entry.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        entry.setExpireTime(cursor.getInt(cursor.getColumnIndex("sequence")));
        entry.setUploaded(cursor.getInt(cursor.getColumnIndex("localSequence")));
        entry.setTransferred(cursor.getInt(cursor.getColumnIndex("descProgress")));

        // These two text columns are read back into the setters paired with the getters that
        // toContentValues stores under the same names.
        entry.setRemoteUrl(cursor.getString(cursor.getColumnIndex("payType")));
        entry.setLocalPath(cursor.getString(cursor.getColumnIndex("price")));

        entry.setTitle(cursor.getString(cursor.getColumnIndex("name")));
        entry.setFileName(cursor.getString(cursor.getColumnIndex("token")));
        entry.setThumbnailName(cursor.getString(cursor.getColumnIndex("description")));
        entry.setSummary(cursor.getString(cursor.getColumnIndex("developers")));
        // The path columns are restored through the setCustom setters, paired with the getters
        // toContentValues writes under the same column names.
        entry.setCustomPhotoPath(cursor.getString(cursor.getColumnIndex("thumbPath")));
        entry.setCustomThumbPath(cursor.getString(cursor.getColumnIndex("panelNorthPath")));
        entry.setCustomSelectedPath(cursor.getString(cursor.getColumnIndex("panelSelectPath")));
        entry.setNormalPath(cursor.getString(cursor.getColumnIndex("panelThumbPath")));
        entry.setCustomBigPhotoPath(cursor.getString(cursor.getColumnIndex("descImgPath")));
        entry.setStoragePath(cursor.getString(cursor.getColumnIndex("path")));
        // Any nonzero stored value becomes true, so a stored 1 and, e.g., a stored 2 both read as
        // true.
        entry.setFinished(cursor.getInt(cursor.getColumnIndex("isNew")) == 0 ? false : true);
        entry.setHidden(cursor.getInt(cursor.getColumnIndex("isOrdered")) == 0 ? false : true);
        entry.setChecked(cursor.getInt(cursor.getColumnIndex("hasUpload")) == 0 ? false : true);

        entry.setSessionKey(cursor.getString(cursor.getColumnIndex("thumbid")));
        entry.setSessionType(cursor.getInt(cursor.getColumnIndex("thumbsize")));
        entry.setSessionToken(cursor.getString(cursor.getColumnIndex("descimageid")));
        entry.setSessionState(cursor.getInt(cursor.getColumnIndex("descimagesize")));

        return entry;
    }

    /**
     * query All EmoticonPackage
     */
    public static List<UserInfo2> queryAll(ContentResolver resolver) {
        // Lists every row at the list URI with no selection or sort order, so the order is
        // whatever the provider returns.
        return queryByUri(resolver, EmoticonPackageContract.CONTENT_URI_LIST);
    }

    /**
     * query match the uri
     */
    private static List<UserInfo2> queryByUri(ContentResolver resolver, Uri uri) {
        final List<UserInfo2> data = new ArrayList<UserInfo2>();
        // The null projection returns all columns, which fromCursor needs.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            // One new UserInfo2 is built per row; with no rows the list comes back empty rather
            // than null.
            while (cursor.moveToNext()) {
                data.add(fromCursor(cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * get PanelThumbPath
     */
    public static String queryPanelThumbPath(ContentResolver resolver, long id) {
        // Returned as is when no row has this id, so callers get an empty string rather than null
        // in that case.
        String result = "";
        final String selection = "id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        // Only one column is requested, so the value is read by position 0 instead of by name.
        final String[] projection = new String[] {
            "panelThumbPath"
        };
        Cursor cursor = resolver.query(EmoticonPackageContract.CONTENT_URI_LIST, projection, selection, selectionArgs, null);
        try {
            // Only the first matching row is read; further rows with the same id are ignored.
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * delete EmoticonPackage
     */
    private static void deleteFromUri(ContentResolver resolver, Uri uri) {
        // A null selection deletes every row the URI covers.
        resolver.delete(uri, null, null);
    }

    /**
     * delete All EmoticonPackage
     */
    public static void deleteAll(ContentResolver resolver) {
        deleteFromUri(resolver, EmoticonPackageContract.CONTENT_URI);
    }

    /**
     * insert or update
     * 
     * @return true if the entry was inserted
     */
    public static boolean insertOrUpdate(ContentResolver resolver, UserInfo2 entry) {
        return upsert(resolver, entry, EmoticonPackageContract.CONTENT_URI);
    }

    /**
     * insert or update
     * 
     * @return true if the entry was inserted
     */
    private static boolean upsert(ContentResolver resolver, UserInfo2 entry, Uri uri) {
        // Queries for a row with the same file id, then updates it or inserts a new row. For
        // example, an entry with file id 42 and no stored row 42 is inserted and true is returned;
        // a second call with that entry finds the row, updates it and returns false.
        boolean isInsert = false;
        final String selection = "id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(entry.getFileId())
        };

        // The null projection is enough here because only the row count is checked.
        Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null);
        try {
            // Any count above zero takes the update path, and updateEntry's id selection then
            // rewrites every row with that id.
            if (cursor.getCount() > 0) {
                updateEntry(resolver, entry, uri);
                Logger.info("EmoticonPackageDAO", "upload..........");
                isInsert = false;
            }
            else {
                resolver.insert(uri, toContentValues(entry));
                Logger.info("EmoticonPackageDAO", "insert..........");
                isInsert = true;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isInsert;
    }

    /**
     * update
     */
    private static void updateEntry(ContentResolver resolver, UserInfo2 entry, Uri uri) {
        // Writes the full mapped row, so every column is overwritten, including id with the value
        // it is matched by.
        final String selection = "id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(entry.getFileId())
        };
        resolver.update(uri, toContentValues(entry), selection, selectionArgs);
    }

    /**
     * update PanelThumbPath
     */
    public static void updatePanelThumbPath(ContentResolver resolver, long id, String url) {
        // Changes only panelThumbPath and leaves the rest of the row as stored, unlike the
        // full-row write in updateEntry.
        final ContentValues values = new ContentValues();
        values.put("panelThumbPath", url);
        final Uri uri = EmoticonPackageContract.CONTENT_URI_LIST;
        final String selection = "id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        resolver.update(uri, values, selection, selectionArgs);
    }

    /**
     * update status
     */
    public static void updateStatus(ContentResolver resolver, long id, int status) {
        // A single-column write. An id with no row simply updates nothing, and the method does not
        // report how many rows changed.
        final ContentValues values = new ContentValues();
        values.put("status", status);
        final Uri uri = EmoticonPackageContract.CONTENT_URI_LIST;
        final String selection = "id=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        resolver.update(uri, values, selection, selectionArgs);
    }

    /**
     * set every entry with status 2 to status 5
     */
    public static void resetStatus(ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        // The whole change is one update call; rows in any status other than 2 are not touched.
        values.put("status", 5);
        final Uri uri = EmoticonPackageContract.CONTENT_URI_LIST;
        final String selection = "status=?";
        final String[] selectionArgs = new String[] {
            String.valueOf(2)
        };
        resolver.update(uri, values, selection, selectionArgs);
    }

}
