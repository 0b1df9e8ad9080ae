/*
 * Sends signal packets and relays their results to the main side. Each sendRequest builds a new
 * SignalRequest bound to this callback. Send and update results are forwarded as booleans, a true
 * batch result stops the logon connection, and cancel results are dropped.
 */
package com.obvalin.teatalk.sync;

import com.dalnetix.broker.handler.SignalRequest;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class FeedbackCallback implements SignalRequest.SignalCallback {

    public void sendRequest(CinMessage data) {
        SignalRequest request = new SignalRequest();
        request.init(CoreContext.getInstance().listener, this);
        // The cast requires data to be a CinPacket.
        request.sendRequest((CinPacket) data);
    }

    @Override
    public void onSendResult(boolean isMain, Transaction t, String cookie) {
        CoreService.sendToMain("NOTIFY_FEED_BACK_RESULT",
                isMain);
    }

    @Override
    public void onUpdateResult(boolean isMain, Transaction t, String cookie) {
        CoreService.sendToMain("NOTIFY_SOCIAL_REPORT", isMain);
    }

    @Override
    public void onCancelResult(boolean isMain, Transaction request, String cookie) {

    }

    @Override
    public void onBatchResult(boolean isMain, Transaction t, String cookie) {
        // Only a true isMain stops the connection; a false result is ignored.
        if (isMain) {
            LogonWorker.stopConnection();
        }
    }
}
