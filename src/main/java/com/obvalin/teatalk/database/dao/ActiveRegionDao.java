/*
 * Maintains the active_region table through a ContentResolver. replaceAll deletes every row and
 * bulk-inserts one row per AccountInfo. disableAll sets region_isenabled to 0 on all rows, and
 * enableRegion sets it to 1 for one abbreviation. Each public method returns at once on a null
 * resolver and first asks SqliteUtils.hasTableAt whether the table exists. If it does not,
 * replaceAll and disableAll pass the CREATE TABLE IF NOT EXISTS statement to
 * SqliteUtils.deleteRowsAt, while enableRegion just returns.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.obvalin.teatalk.database.contract.ActiveRegionContract;
import com.obvalin.teatalk.model.AccountInfo;
import com.obvalin.teatalkavsdk.guagua.database.provider.SqliteUtils;

import java.util.List;

public class ActiveRegionDao {

    /**
     * <p>Description: 获得激活地区表的Uri </p>
     *
     * @return Uri
     */
    private static Uri getActiveRegionUri() {
        return ActiveRegionContract.CONTENT_URI;
    }
    
    /**
     * The AccountInfo getters feed the region columns one to one as listed, with getLevel written
     * to region_isenabled.
     */
    private static ContentValues toContentValues(AccountInfo accountInfo) {
        ContentValues values = new ContentValues();
        values.put("region_abbr", accountInfo.getName());
        values.put("region_name", accountInfo.getNickname());
        values.put("region_name_english", accountInfo.getPhone());
        values.put("region_dial_prefix", accountInfo.getEmail());
        values.put("region_isenabled", accountInfo.getLevel());
        return values;
    }
    
    /**
     * Converts the whole list before a single bulkInsert call: three entries give a three-element
     * array and one resolver call, and an empty list gives a zero-length array.
     */
    private static void bulkInsertRegions(ContentResolver cr, List<AccountInfo> accountInfoList) {
        ContentValues[] contentValuesArray = new ContentValues[accountInfoList.size()];
        int size = accountInfoList.size();
        for (int i = 0; i < size; i++) {
            AccountInfo item = accountInfoList.get(i);
            contentValuesArray[i] = toContentValues(item);
        }
        cr.bulkInsert(getActiveRegionUri(), contentValuesArray);
    }

    /**
     * <p>Description: 全部清空数据表然后重新写入激活地区</p>
     * @param cr
     * @param accountInfoList void
     */
    public static void replaceAll(ContentResolver cr, List<AccountInfo> accountInfoList) {
        
        if (cr == null) {
            return;
        }

        if (!SqliteUtils.hasTableAt(cr, "active_region",
                ActiveRegionContract.DATABASE_URI)) {
            SqliteUtils.deleteRowsAt(cr, "CREATE TABLE IF NOT EXISTS active_region (region_abbr TEXT,region_name TEXT ,region_name_english TEXT ,region_dial_prefix TEXT,region_isenabled INTEGER );", null,
                    ActiveRegionContract.DATABASE_URI);
        }
        
        // A null selection deletes all rows. The delete and the insert are separate resolver
        // calls, so another reader can see the table empty between them.
        cr.delete(ActiveRegionContract.CONTENT_URI, null, null);

        bulkInsertRegions(cr, accountInfoList);
    }
    
    public static void disableAll(ContentResolver cr) {

        if (cr == null) {
            return;
        }

        if (!SqliteUtils.hasTableAt(cr, "active_region",
                ActiveRegionContract.DATABASE_URI)) {
            SqliteUtils.deleteRowsAt(cr, "CREATE TABLE IF NOT EXISTS active_region (region_abbr TEXT,region_name TEXT ,region_name_english TEXT ,region_dial_prefix TEXT,region_isenabled INTEGER );", null,
                    ActiveRegionContract.DATABASE_URI);
        }
        
        ContentValues values = new ContentValues();
        values.put("region_isenabled", 0);
        // A null selection means every row is set to 0, whatever its current value.
        cr.update(ActiveRegionContract.CONTENT_URI, values, null, null);
    }
    
    public static void enableRegion(ContentResolver cr, String regionAbbr) {

        if (cr == null) {
            return;
        }

        if (!SqliteUtils.hasTableAt(cr, "active_region",
                ActiveRegionContract.DATABASE_URI)) {
            // Unlike the other two methods, this one does not pass the CREATE statement when the
            // table is missing; it writes nothing.
            return;
        }
        
        ContentValues values = new ContentValues();
        values.put("region_isenabled", 1);
        String where = "region_abbr=?";
        // Only rows whose region_abbr equals the argument change; an abbreviation with no row
        // updates nothing and adds no row.
        cr.update(getActiveRegionUri(), values, where, new String[] { regionAbbr });
    }
}
