/*
 * Reacts to system broadcasts for the XMPP layer. A connectivity change is passed to every
 * listener in the shared static list. A shutdown stops XmppService. Any other action, including a
 * null one, starts XmppService with a boot action, but only when AccountManager reports a
 * logged-in user. Other code adds and removes listeners through the public list; this receiver
 * only reads it.
 */
package cn.lanrabex.social.library.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.service.XmppService;
import cn.lanrabex.social.library.Utils.LogUtil;

import java.util.ArrayList;

public class XmppBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "XmppBroadcastReceiver";

    public static interface INetChangeListener {
        public void onNetChange();
    }

    /**
     * Shared by all receiver instances. The for-each in onReceive throws
     * ConcurrentModificationException if a listener adds or removes an entry from inside
     * onNetChange.
     */
    public static ArrayList<INetChangeListener> mListeners = new ArrayList<XmppBroadcastReceiver.INetChangeListener>();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        LogUtil.logDebug(TAG, "XmppBroadcastReceiver action = " + action);

        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {

            if (mListeners.size() > 0) {
                for (INetChangeListener listener : mListeners) {
                    listener.onNetChange();
                }
            }
        }else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            LogUtil.logDebug(TAG , "System shutdown, stopping service.");
            context.stopService(new Intent(context, XmppService.class));
        } else if (AccountManager.getInstance(context).isLoggedIn()) {
            // Any other action (e.g. boot completed): start the service for a logged-in user
            Intent reconnectIntent = new Intent(context,XmppService.class);
            reconnectIntent.setAction("com.wee.event.action.BOOT_COMPLETED");
            context.startService(reconnectIntent);
        }
    }

}
