/*
 * Content URI of the group_mapping table, as DBUserProvider.getDataBaseUri builds it.
 */
package com.obvalin.teatalk.database.contract;

import android.net.Uri;

import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;

public class GroupMemberContract {
    public static final Uri CONTENT_URI = DBUserProvider.getDataBaseUri("group_mapping");
}
