/*
 * Sends the client library's logs to Android Log: logWith at info level under the given tag, and
 * logInfo at warn level under a fixed tag.
 */
package com.obvalin.teatalk.messaging;

import android.util.Log;

import com.dalnetix.client.AllStarClient;
import com.dalnetix.client.Logger;

public class TeaLogger extends Logger {
    public static final String TAG = AllStarClient.class.getSimpleName();

    public TeaLogger() {
        super();
    }

    @Override
    public void logWith(String tag, Object o) {
        // The object must be non-null, since toString() is called on it.
        Log.i(tag, o.toString());
    }

    @Override
    public void logInfo(String message) {
        Log.w(TAG, message);
    }
}
