/*
 * Forwards conference and call results from an order-status handler to the main side through
 * CoreService.sendToMain. The constructor passes the shared CoreContext listener and this object
 * to init, and handleMessage sends outgoing packets. Each posting callback packs its arguments
 * into a Bundle under keys such as from, to, content or conf_info and posts one notification name
 * with code 1048579 or 1048580. Several callbacks only log and post nothing.
 */
package com.obvalin.teatalk.sync;

import android.os.Bundle;

import com.android.api.d.Logger;
import com.dalnetix.broker.handler.OrderStatusHandler;
import com.dalnetix.message.Settings2;
import com.dalnetix.message.Status;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;

public class ConferenceWorker extends OrderStatusHandler implements OrderStatusHandler.OrderStatusListener {

    public ConferenceWorker() {
        init(CoreContext.getInstance().listener, this);
    }

    /**
     * Outgoing requests go through the inherited sendRequest; the cast fails for any CinMessage
     * that is not a CinPacket.
     */
    public void handleMessage(CinMessage msg) {
        sendRequest((CinPacket) msg);
    }

    @Override
    public void onProgressNote(Transaction transaction, long confId, String error) {
        // The error string is posted under MOBILE_PHONE next to the id under KEY, with code
        // 1048579.
        Logger.debug(TAG, "ConferenceWorker--onCreateConfOk--confId is " + confId);
        Bundle bundle = new Bundle();
        bundle.putLong("KEY", confId);
        bundle.putString("MOBILE_PHONE", error);
        CoreService.sendToMain("NOTIFY_CREATE_CONF", 1048579, bundle);
    }

    @Override
    public void onPending(Transaction transaction) {
        Logger.debug(TAG, "ConferenceWorker--onCreateConfFailed");
        // Posts a null bundle, so receivers of the 1048580 NOTIFY_CREATE_CONF case get no extras.
        CoreService.sendToMain("NOTIFY_CREATE_CONF", 1048580, null);
    }

    @Override
    public void onAccepted(Transaction transaction) {
        Logger.debug(TAG, "ConferenceWorker--onConfCloseAndDeleteOk");
        CoreService.sendToMain("NOTIFY_CONF_CLOSE_AND_DELETE", 1048579, null);
    }

    @Override
    public void onMessage(Transaction transaction, String content) {
        Logger.debug(TAG, "ConferenceWorker--onConfCloseAndDeleteFailed");
        // The content text is the only extra here; the matching 1048579 post in onAccepted carries
        // no bundle at all.
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        CoreService.sendToMain("NOTIFY_CONF_CLOSE_AND_DELETE", 1048580, bundle);
    }

    @Override
    public void onFinished(Transaction transaction) {
        Logger.debug(TAG, "ConferenceWorker--onAttendeeAppendOk");
        CoreService.sendToMain("NOTIFY_ATTENDEE_APPEND", 1048579, null);
    }

    @Override
    public void onCancelled(Transaction transaction, String content) {
        Logger.debug(TAG, "ConferenceWorker--onAttendeeAppendFailed");
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        CoreService.sendToMain("NOTIFY_ATTENDEE_APPEND", 1048580, bundle);
    }

    @Override
    public void onListResult(Transaction transaction, Status status, ArrayList<Settings2> list) {
        Logger.debug(TAG, "ConferenceWorker--onConfShowOk");
        Bundle bundle = new Bundle();
        // Status and the ArrayList go in as Serializable values, and the receiver reads them back
        // by conf_info and conf_user_list.
        bundle.putSerializable("conf_info", status);
        bundle.putSerializable("conf_user_list", list);
        CoreService.sendToMain("NOTIFY_CONF_SHOW", 1048579, bundle);
    }

    @Override
    public void onStatusText(Transaction transaction, String content) {
        Logger.debug(TAG, "ConferenceWorker--onConfShowFailed");
        // The conference id is read back from header 18 of the request this transaction carried,
        // since the callback itself passes only the content text.
        long confId = transaction.getRequest().getHeader((byte) 18)
                .getLong();
        // A fresh Status carries only that id, in its count field, so the receiver gets the same
        // conf_info key as in onListResult.
        Status status = new Status();
        status.count = confId;
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putSerializable("conf_info", status);

        CoreService.sendToMain("NOTIFY_CONF_SHOW", 1048580, bundle);
    }

    @Override
    public void onSnapshot(Transaction transaction) {
        // This and the next five callbacks only log; none posts to the main side, so no listener
        // hears about these results.
        Logger.debug(TAG, "ConferenceWorker--onConfLockOk");
    }

    @Override
    public void onRemoved(Transaction transaction, String content) {
        Logger.debug(TAG, "ConferenceWorker--onConfLockFailed");
    }

    @Override
    public void onClosed(Transaction transaction) {
        Logger.debug(TAG, "ConferenceWorker--onAttendeeMuteOk");
    }

    @Override
    public void onRetry(Transaction transaction, String content) {
        Logger.debug(TAG, "ConferenceWorker--onAttendeeMuteFailed");
    }

    @Override
    public void onTimeout2(Transaction transaction) {
        Logger.debug(TAG, "ConferenceWorker--onAttendeeKickOk");
    }

    @Override
    public void onWarning(Transaction transaction, String content) {
        Logger.debug(TAG, "ConferenceWorker--onAttendeeKickFailed");
    }

    @Override
    public void onProgressDetail(Transaction transaction, long confId, long remoteCapability, String localCapability) {
        Logger.debug(TAG, "ConferenceWorker--onEnterConfOk");
        Bundle bundle = new Bundle();
        // The three arguments are posted under from, to and content in that order;
        // onProgressNotice and onNamedResult reuse to and content for String values.
        bundle.putLong("from", confId);
        bundle.putLong("to", remoteCapability);
        bundle.putString("content", localCapability);
        CoreService.sendToMain("NOTIFY_ENTER_CONF", 1048579, bundle);
    }

    @Override
    public void onProgressNotice(Transaction transaction, long confId, String content, String target) {
        Bundle bundle = new Bundle();
        bundle.putLong("from", confId);
        bundle.putString("to", content);
        bundle.putString("content", target);
        // Shares the NOTIFY_VOIP_REQUEST name with onNamedResult, which posts code 1048580 without
        // the target.
        CoreService.sendToMain("NOTIFY_VOIP_REQUEST", 1048579, bundle);
    }

    @Override
    public void onNamedResult(Transaction transaction, long confId, String content) {
        Bundle bundle = new Bundle();
        bundle.putLong("from", confId);
        bundle.putString("to", content);
        CoreService.sendToMain("NOTIFY_VOIP_REQUEST", 1048580, bundle);
    }

    @Override
    public void onProgressCount(Transaction transaction, long confId, long target) {
        Logger.debug(TAG, "ConferenceWorker--onEnterConfFailed");
        // Same from/to layout as onCountResult and onTotalResult, but under NOTIFY_ENTER_CONF with
        // code 1048580, pairing with onProgressDetail.
        Bundle bundle = new Bundle();
        bundle.putLong("from", confId);
        bundle.putLong("to", target);
        CoreService.sendToMain("NOTIFY_ENTER_CONF", 1048580, bundle);
    }

    @Override
    public void onCountResult(Transaction transaction, long confId, long target) {
        Logger.debug(TAG, "ConferenceWorker--onConfCloseAndNotDeleteOk");
        Bundle bundle = new Bundle();
        bundle.putLong("from", confId);
        bundle.putLong("to", target);
        CoreService.sendToMain("NOTIFY_CONF_CLOSE_AND_NOT_DELETE", 1048579, bundle);
    }

    @Override
    public void onTotalResult(Transaction transaction, long confId, long target) {
        Logger.debug(TAG, "ConferenceWorker--onConfCloseAndNotDeleteFailed");
        Bundle bundle = new Bundle();
        bundle.putLong("from", confId);
        bundle.putLong("to", target);
        CoreService.sendToMain("NOTIFY_CONF_CLOSE_AND_NOT_DELETE", 1048580, bundle);
    }

    @Override
    public void onHint(Transaction transaction, String content) {
        Bundle bundle = new Bundle();
        // Only the content string is posted, under to; onNotify sends the same layout with code
        // 1048580.
        bundle.putString("to", content);
        CoreService.sendToMain("NOTIFY_VOIP_SELF_BYE", 1048579, bundle);
    }

    @Override
    public void onNotify(Transaction transaction, String content) {
        Bundle bundle = new Bundle();
        bundle.putString("to", content);
        CoreService.sendToMain("NOTIFY_VOIP_SELF_BYE", 1048580, bundle);
    }

    /**
     * Log tag used by every Logger.debug call above.
     */
    private static final String TAG = "ConferenceWorker";
}
