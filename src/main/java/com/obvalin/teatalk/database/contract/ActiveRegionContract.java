/*
 * Content URIs from DBProvider for the active_region table and for sqlite_master, SQLite's table
 * catalog.
 */
package com.obvalin.teatalk.database.contract;

import android.net.Uri;

import com.obvalin.teatalkavsdk.guagua.database.provider.common.DBProvider;

public class ActiveRegionContract {
    public static final Uri CONTENT_URI = DBProvider.getDataBaseUri("active_region");
    public static final Uri DATABASE_URI = DBProvider.getDataBaseUri("sqlite_master");
}
