/*
 * Debounces network-state changes. applyState records the latest state in pendingState and, when
 * instant, restarts a 100 ms timer on a Handler. When the timer fires, NetworkNotifier broadcasts
 * whatever pendingState holds at that moment.
 */
package com.obvalin.teatalk.model;

import android.os.Handler;

public class NetworkMonitor {
    public static final String TAG = NetworkMonitor.class.getSimpleName();

    private static final String[] NETWORK_NAMES = new String[] {"null", "gprs", "wifi"};

    private byte networkState = 0;
    byte pendingState = 0;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so construction
     * needs a thread with a Looper, and notifications run there.
     */
    Handler handler = new Handler();
    private Runnable notifier = new NetworkNotifier(this);

    public int getNetworkState() {
        return this.networkState;
    }

    public void setNetworkState(byte networkState) {
        this.networkState = networkState;
    }

    public void updateNetworkState(byte networkState) {
        applyState(networkState, true);
    }

    public void applyState(byte state, boolean instant) {
        pendingState = state;
        if(instant) {
            scheduleNotify();
        }
    }

    public void scheduleNotify() {
        // Removing the queued notifier first means three updates within 100 ms produce a single
        // broadcast carrying the last state.
        handler.removeCallbacks(notifier);
        handler.postDelayed(notifier, 100);
    }

    public boolean isWifi() {
        return this.pendingState == 2;
    }

    public boolean isDisconnected() {
        return this.pendingState == -1;
    }

}
