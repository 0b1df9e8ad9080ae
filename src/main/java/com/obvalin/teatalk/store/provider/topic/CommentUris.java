package com.obvalin.teatalk.store.provider.topic;

import android.net.Uri;

import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;

public class CommentUris {
    public static final Uri CONTENT_URI = DBUserProvider.getDataBaseUri("social_comment");
}
