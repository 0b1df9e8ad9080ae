/*
 * Wraps LocalBroadcastManager so that intents stay inside the app's process. A sender's type code
 * travels in the intent under a private extra key. Receivers made by getReceiver take that key out
 * and pass the action, the type and the remaining extras to the listener. Receivers must be
 * registered with a filter on the action and unregistered through the same manager.
 */
package com.android.api.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-process broadcast hub: an action, a type code and an optional Bundle reach every receiver
 * registered for the action.
 */
public class DataBroadcast {
    private static final String EXTRA_TYPE = "DataBroadcast.type";
    private final LocalBroadcastManager manager;

    public interface DataBroadcasterListener {
        void onReceive(String action, int type, Bundle extras);
    }

    public DataBroadcast(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    public BroadcastReceiver getReceiver(final DataBroadcasterListener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // getInt yields 0 when the type extra is missing.
                int type = extras.getInt(EXTRA_TYPE);
                // Removed so that the listener sees only the extras the sender supplied.
                extras.remove(EXTRA_TYPE);
                listener.onReceive(intent.getAction(), type, extras);
            }
        };
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public void sendBroadcast(String action, int type) {
        sendBroadcast(action, type, null);
    }

    public void sendBroadcast(String action, int type, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Put after the caller's extras, so a caller value under the same key is overwritten by
        // the type.
        intent.putExtra(EXTRA_TYPE, type);
        manager.sendBroadcast(intent);
    }
}
