/*
 * Abstract base that, on construction, wires a context, a DataBroadcast and two handlers: one on
 * the constructing thread, one on a started background thread. Subclasses supply init().
 */
package com.android.api.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.api.broadcast.DataBroadcast;

public abstract class BaseCore {
    public Context context = null;
    private DataBroadcast mBroadcase = null;
    public HandlerThread handlerThread = null;
    public Handler workHandler = null;
    public Handler mHandler = null;

    public BaseCore(Context context) {
        mBroadcase = new DataBroadcast(context);
        this.context = context;
        // Binds to the constructing thread's Looper, so the constructor must run on a thread that
        // has one or this throws.
        mHandler = new Handler();
        // Background thread that runs work posted to workHandler
        handlerThread = new HandlerThread("CoreThread");
        handlerThread.start();
        // start() must come first: getLooper() returns null for an unstarted thread, and otherwise
        // waits until the looper is ready.
        workHandler = new Handler(handlerThread.getLooper());
    }

    public abstract void init();

    public DataBroadcast getBroadcast() {
        return mBroadcase;
    }

    public Context getContext() {
        return context;
    }

}
