/*
 * Handler that calls the worker's dispatch() for messages whose what is WHAT_DISPATCH, on the
 * Looper of the thread that created it; it ignores other messages.
 */
package com.obvalin.teatalk.audiovideo;

import android.os.Handler;
import android.os.Message;

class MessageDispatcher$DispatchHandler extends Handler {

    final MessageDispatcher.Worker dispatcher;

    MessageDispatcher$DispatchHandler(MessageDispatcher.Worker dispatcher) {
        super();
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == MessageDispatcher.Worker.WHAT_DISPATCH) {
            dispatcher.dispatch();
        }
    }
}
