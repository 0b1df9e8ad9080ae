package com.obvalin.teatalk.database;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Table, where clause and arguments of a provider call: the table is the URI's first path
 * segment; a second segment is the row's _id.
 */
public class SqlArguments {
    public final String table;
    public final String where;
    public final String[] args;

    public SqlArguments(Uri uri, String where, String[] args) {
        table = uri.getPathSegments().get(0);
        if (uri.getPathSegments().size() == 1) {
            this.where = where;
            this.args = args;
        } else {
            this.where = "_id=?";
            this.args = new String[]{String.valueOf(ContentUris.parseId(uri))};
        }
    }

    public SqlArguments(Uri uri) {
        this(uri, null, null);
    }
}
