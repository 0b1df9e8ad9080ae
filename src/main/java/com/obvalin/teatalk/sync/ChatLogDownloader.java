package com.obvalin.teatalk.sync;

import com.obvalin.teatalk.application.CoreContext;

/**
 * Fetches the server's address book at the version last announced (ContactObserver.scheduleSync).
 */
public class ChatLogDownloader implements Runnable {
    private long serverVersion;

    public void setServerVersion(long serverVersion) {
        this.serverVersion = serverVersion;
    }

    @Override
    public void run() {
        CoreContext.getInstance().dataManager.scheduleBatch(false, serverVersion);
    }
}
