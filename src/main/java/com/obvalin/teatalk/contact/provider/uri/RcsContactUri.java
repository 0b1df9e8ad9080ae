/*
 * Content URI of the rcs_contact table, as DBUserProvider.getDataBaseUri builds it.
 */
package com.obvalin.teatalk.contact.provider.uri;

import android.net.Uri;

import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;

public class RcsContactUri {
    public static final Uri CONTENT_URI = DBUserProvider.getDataBaseUri("rcs_contact");
}
