package com.obvalin.teatalk.database.contract;

import android.net.Uri;

import com.obvalin.teatalkavsdk.guagua.database.provider.common.DBProvider;
import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;

/** The key/value stores: the SDK's settings, the user's settings and the general index. */
public class ConfigKeys {
    public static final Uri CONFIG_PREFERENCES = DBProvider.getDataBaseUri("settings");
    public static final Uri USER_PREFERENCES = DBUserProvider.getDataBaseUri("settings");
    public static final Uri GENERAL_URI = DBProvider.getDataBaseUri("avatar_index");
}
