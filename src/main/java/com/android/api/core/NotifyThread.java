/*
 * Runs a listener's start callback off the calling thread, then hands the same data to its finish
 * callback on the main thread.
 */
package com.android.api.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs {@link Listener#onStart} on this thread, then posts
 * {@link Listener#onFinish} to the main thread.
 */
public class NotifyThread extends Thread {
    public interface Listener {
        void onStart(Object object);

        void onFinish(Object object);
    }

    Listener listener;
    Handler mainHandler;
    Object data;

    public NotifyThread(Listener listener, Object object) {
        this.listener = listener;
        // Bound to the main looper, so onFinish reaches the UI thread whichever thread builds this
        // object.
        mainHandler = new Handler(Looper.getMainLooper());
        this.data = object;
    }

    @Override
    public void run() {
        listener.onStart(data);
        // Queued only after onStart returns, so if onStart throws, onFinish is never posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(data);
            }
        });

    }
}
