/*
 * Runnable posted by NetworkMonitor. It logs the monitor's pendingState and sends it under
 * "network_state" to both the application broadcast and CoreService.sendToMain, using the same
 * action and code.
 */
package com.obvalin.teatalk.model;

import android.os.Bundle;

import com.android.api.d.Logger;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

class NetworkNotifier implements Runnable {
    final NetworkMonitor owner;
    NetworkNotifier(NetworkMonitor parent) {
        owner = parent;
    }
    @Override
    public void run() {
        Logger.debug(NetworkMonitor.TAG, "Network state : " + owner.pendingState);
        Bundle params = new Bundle();
        params.putByte("network_state", owner.pendingState);
        CoreContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_NETWORK_CHANGED", 1048577, params);
        CoreService.sendToMain("NOTIFY_NETWORK_CHANGED", 1048577, params);
    }
}
