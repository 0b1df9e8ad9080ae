/*
 * Registers itself for screen on and off broadcasts only while a callback is set, and forwards
 * each broadcast to that callback.
 */
package com.android.api.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its callback when the screen goes on or off.
 */
public class ScreenMonitor extends BroadcastReceiver {
    private final Context context;
    private ScreenCallback callback;

    public interface ScreenCallback {
        void onScreenOn();

        void onScreenOff();
    }

    public ScreenMonitor(Context context) {
        this.context = context;
    }

    public void setCallback(ScreenCallback callback) {
        // Unregisters only when a set callback becomes null and registers only when a null one
        // becomes set, so swapping one callback for another keeps the single registration.
        if (callback == null && this.callback != null) {
            context.unregisterReceiver(this);
        } else if (callback != null && this.callback == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Screen on and off broadcasts reach only receivers registered at run time, so
            // registration happens here in code, with the stored context that is later used to
            // unregister.
            context.registerReceiver(this, filter);
        }
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            callback.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            callback.onScreenOff();
        }
    }
}
