package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;

/**
 * Builds category 25 requests. Types map to callbacks as 1 send, 2 update, 3 batch and 4 cancel;
 * other types produce no callback. Failures pass the payload string and successes pass null.
 */
public class SignalRequest extends BaseHandler {
    public interface SignalCallback extends Callback {
        void onSendResult(boolean succeeded, Transaction trans, String message);

        void onUpdateResult(boolean succeeded, Transaction trans, String message);

        void onCancelResult(boolean succeeded, Transaction trans, String message);

        void onBatchResult(boolean succeeded, Transaction trans, String message);
    }

    /**
     * Writes the arguments to headers 1 through 9 in parameter order; kind is widened to long.
     */
    public static BodyMessage buildReport(byte kind, String appName, String clientVersion,
                                          long sessionId, long locationId,
                                          long photoId, long felId, long fld, long sentAt) {
        CinMessage ret = new CinMessage((byte) 25);
        SignalRequest.putLong(ret, (byte) 1, kind);
        SignalRequest.putString(ret, (byte) 2, appName);
        SignalRequest.putString(ret, (byte) 3, clientVersion);
        SignalRequest.putLong(ret, (byte) 4, sessionId);
        SignalRequest.putLong(ret, (byte) 5, locationId);
        SignalRequest.putLong(ret, (byte) 6, photoId);
        SignalRequest.putLong(ret, (byte) 7, felId);
        SignalRequest.putLong(ret, (byte) 8, fld);
        SignalRequest.putLong(ret, (byte) 9, sentAt);
        return new BodyMessage(ret.toBytes());
    }

    /**
     * Type 3. Each report is one body, and the outcome arrives through onBatchResult.
     */
    public static CinPacket buildBatchRequest(ArrayList<BodyMessage> reports) {
        CinPacket req = SignalRequest.newRequest((byte) 25, 3L);
        req.addBodies(reports);
        return req;
    }

    @Override
    public void handleFailure(byte code, Transaction trans) {
        int type = getMessageType(trans);
        if (type == 1) {
            String message = getPayloadString(trans);
            ((SignalCallback) listener).onSendResult(false, trans, message);
        } else if (type == 2) {
            String message = getPayloadString(trans);
            ((SignalCallback) listener).onUpdateResult(false, trans, message);
        } else if (type == 3) {
            String message = getPayloadString(trans);
            ((SignalCallback) listener).onBatchResult(false, trans, message);
        } else if (type == 4) {
            String message = getPayloadString(trans);
            ((SignalCallback) listener).onCancelResult(false, trans, message);
        }
    }

    @Override
    public void handleResponse(Transaction trans, CinResponse res) {
        int type = getMessageType(trans);
        // Success never carries a message, so callbacks see null here.
        if (type == 1) {
            ((SignalCallback) listener).onSendResult(true, trans, null);
        } else if (type == 2) {
            ((SignalCallback) listener).onUpdateResult(true, trans, null);
        } else if (type == 3) {
            ((SignalCallback) listener).onBatchResult(true, trans, null);
        } else if (type == 4) {
            ((SignalCallback) listener).onCancelResult(true, trans, null);
        }
    }
}
