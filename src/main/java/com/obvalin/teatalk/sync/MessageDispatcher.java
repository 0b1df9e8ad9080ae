/*
 * Builds a Bundle holding the message and session ids, adds the event's fields and passes it to
 * CoreService.sendToMain under an action name. sendStatus reports a status change. The notify
 * methods report transfer progress and differ only in the position and direction they pass.
 */
package com.obvalin.teatalk.sync;

import android.os.Bundle;

import com.obvalin.teatalkavsdk.service.guagua.CoreService;

/**
 * Tells the main process of a message's status and transfer progress (ChatMessageManager hears
 * message_status_changed and message_trans_process).
 */
public class MessageDispatcher {

    public static Bundle makeMessageBundle(String messageId, String sessionId) {
        Bundle bundle = new Bundle();
        bundle.putString("message_id", messageId);
        bundle.putString("session_id", sessionId);
        return bundle;
    }

    /**
     * Both kinds of event are sent with the same code 1048577; only the action string tells them
     * apart.
     */
    public static void sendStatus(String sessionId, String messageId, int status, long datetime, boolean direction) {
        Bundle bundle = makeMessageBundle(messageId, sessionId);
        bundle.putInt("status", status);
        bundle.putLong("datetime", datetime);
        // Receivers must read the keys exactly as spelled here: DIRECTION and POSITION in upper
        // case, the rest in lower case.
        bundle.putBoolean("DIRECTION", direction);
        CoreService.sendToMain("message_status_changed", 1048577, bundle);
    }

    public static void notifyTransProcess(String sessionId, String messageId, int index, int position, boolean direction) {
        Bundle bundle = makeMessageBundle(messageId, sessionId);
        bundle.putInt("index", index);
        bundle.putInt("POSITION", position);
        bundle.putBoolean("DIRECTION", direction);
        CoreService.sendToMain("message_trans_process", 1048577, bundle);
    }

    public static void notifyTransProcessDefault(String sessionId, String messageId, int index, boolean direction) {
        notifyTransProcess(sessionId, messageId, index, 0, direction);
    }

    /** Progress of the original file behind a thumbnail. */
    public static void notifyOriginFileProcess(String sessionId, String messageId, int index, int position) {
        // Direction is always false here; the position is passed through unchanged.
        notifyTransProcess(sessionId, messageId, index, position, false);
    }
}
