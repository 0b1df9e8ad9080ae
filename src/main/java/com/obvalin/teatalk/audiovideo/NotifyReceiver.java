/*
 * Reacts to four notification broadcasts from the app's broadcast helper. Registration runs in the
 * constructor, so a new instance starts receiving NOTIFY_LOG_OFF, NOTIFY_ONLY_UPGRADE,
 * NOTIFY_CINCLIENT_LOGON and NOTIFY_PC_UPLOAD_CONTACT_NOTIFICATION at once. onReceive checks the
 * current activity held by RCSAppContext before it acts. For the contact-upload notice it passes
 * that activity to onContextReady, which a subclass may override.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.android.api.util.Callbacks;
import com.obvalin.teatalk.application.RCSAppContext;

public class NotifyReceiver implements DataBroadcast.DataBroadcasterListener {
    private boolean  initialized                     = false;

    private Callbacks.Callback listener = new Callbacks.Callback()
    {

    };

    public NotifyReceiver() {
        this.register();
    }

    @Override
    public void onReceive(String name, int code, Bundle bundle) {
        // A null name throws here. Each branch except logon needs a current activity, and the
        // log-off and upgrade branches read their extras only while that activity is resumed.
        if (name.equals("NOTIFY_LOG_OFF")) {
            if (RCSAppContext.getInstance().getCurrentActivity() != null
                    && RCSAppContext.getInstance().getCurrentActivity().resumed) {
                String loginType = bundle.getString("content");
            }

        } else if (name.equals("NOTIFY_ONLY_UPGRADE")) {
            if (RCSAppContext.getInstance().getCurrentActivity() != null
                    && RCSAppContext.getInstance().getCurrentActivity().resumed) {
                String address = bundle.getString("address");
                String content = bundle.getString("content");
            }
        } else if (name.equals("NOTIFY_CINCLIENT_LOGON")) {
            // Logon needs no handling here.
        } else if (name.equals("NOTIFY_PC_UPLOAD_CONTACT_NOTIFICATION")) {
            // This branch only needs the activity to be not finishing, not resumed, before it is
            // passed on.
            if (RCSAppContext.getInstance().getCurrentActivity() != null
                    && !RCSAppContext.getInstance().getCurrentActivity().isFinishing()) {
                onContextReady(RCSAppContext.getInstance().getCurrentActivity());

            }
        }
    }

    public void onContextReady(Context context) {
    }

    private BroadcastReceiver receiver;

    /**
     * Gets a receiver from the shared broadcast helper with this object as listener, then
     * registers it for the same four actions onReceive tests.
     */
    private void register() {

        receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_LOG_OFF");
        filter.addAction("NOTIFY_ONLY_UPGRADE");
        filter.addAction("NOTIFY_CINCLIENT_LOGON");
        filter.addAction("NOTIFY_PC_UPLOAD_CONTACT_NOTIFICATION");

        RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, filter);
    }
}
