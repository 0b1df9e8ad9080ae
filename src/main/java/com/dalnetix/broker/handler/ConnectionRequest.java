package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;

/**
 * Builds category 26 requests. The listener is cast per message type: type 1 to StatusCallback, 9
 * to ClosedCallback, 10 to ReadyCallback and every other type to ListCallback. It must implement
 * the interface for each type it sends.
 */
public class ConnectionRequest extends BaseHandler {
    public static CinPacket buildListRequest(long targetId, ArrayList<BodyMessage> messages) {
        CinPacket req = ConnectionRequest.newRequest((byte) 26, 1L);
        ConnectionRequest.putLong(req, (byte) 21, targetId);
        req.addBodies(messages);
        return req;
    }

    /**
     * Type 10. Header 10 is added only when clearing, so its absence means no clear.
     */
    public static CinPacket buildListRequestFlag(ArrayList<BodyMessage> messages, boolean isClear) {
        CinPacket req = ConnectionRequest.newRequest((byte) 26, 10L);
        if (isClear) {
            ConnectionRequest.putLong(req, (byte) 10, 1);
        }
        req.addBodies(messages);
        return req;
    }

    public static CinPacket buildPairRequest(long x, long y) {
        CinPacket req = ConnectionRequest.newRequest((byte) 26, 9L);
        ConnectionRequest.putLong(req, (byte) 1, x);
        ConnectionRequest.putLong(req, (byte) 18, y);
        return req;
    }

    /**
     * Type 2. The id is sent only when x is 0. x itself goes in header 18, which dispatchResult
     * reads back as the code.
     */
    public static CinPacket buildIntRequest(int x, long id) {
        CinPacket req = ConnectionRequest.newRequest((byte) 26, 2L);
        if (x == 0)
            ConnectionRequest.putLong(req, (byte) 21, id);
        ConnectionRequest.putLong(req, (byte) 18, x);
        return req;
    }

    public BodyMessage buildPayload(byte[] positionKey, byte[] payload) {
        CinMessage ret = new CinMessage((byte) 26);
        ConnectionRequest.putBytes(ret, (byte) 1, positionKey);
        ret.addBody(payload);
        return new BodyMessage(ret.toBytes());
    }

    /**
     * Header 1 is fixed at 0 and the payload goes in header 2. buildPayload instead puts the key
     * in header 1 and the payload in the body.
     */
    public static BodyMessage buildBytesMessage(byte[] payload) {
        CinMessage ret = new CinMessage((byte) 26);
        ConnectionRequest.putLong(ret, (byte) 1, 0);
        ConnectionRequest.putBytes(ret, (byte) 2, payload);
        return new BodyMessage(ret.toBytes());
    }

    @Override
    public void handleFailure(byte code, Transaction trans) {
        int type = getMessageType(trans);
        if (type == 9) {
            ((ClosedCallback) listener).onCloseFailed();
        } else if (10 == type) {
            ((ReadyCallback) listener).onReadyFailed();
        } else if (type == 1) {
            // A missing response means no reply came back; it reports the same failure as an
            // unlisted status code.
            if (trans.getResponse() == null) {
                ((StatusCallback) listener).onStatusFailed();
            } else if (trans.getResponse().isStatusCode((byte) -125)) {
                String message = getPayloadString(trans);
                ((StatusCallback) listener).onStatusRejected(trans, message);
            } else if (trans.getResponse().isStatusCode((byte) -127)) {
                ((StatusCallback) listener).onStatusDenied();
            } else {
                ((StatusCallback) listener).onStatusFailed();
            }
        } else {
            // Every other type lands here, including type 2. A -79 status is still dispatched as a
            // result with isFailed true; any other status gives no callback.
            if (trans.getResponse() == null) {
                ((ListCallback) listener).onListNoResponse();
            } else if (trans.getResponse().isStatusCode((byte) -79)) {
                dispatchResult(trans.getRequest(), trans.getResponse(), true);
            }
        }
    }

    @Override
    public void handleResponse(Transaction trans, CinResponse res) {
        int type = getMessageType(trans);
        if (type == 1) {
            long x = getLong(res, (byte) 21);
            // Success hands back the bodies of the sent request, not of the response.
            ArrayList<BodyMessage> messages = trans.getRequest().getBodies();
            ((StatusCallback) listener).onStatusSucceeded(x, messages);
        } else if (type == 2) {
            dispatchResult(trans.getRequest(), res, false);
        } else if (type == 9) {
            ((ClosedCallback) listener).onClosed();
        } else if (10 == type) {
            ((ReadyCallback) listener).onReady();
        }
    }

    // A zero result code in the response selects the onResultZero callback.
    private void dispatchResult(CinPacket src, CinResponse res, boolean isFailed) {
        boolean flag = getLong(res, (byte) 18) == 0;
        // The code comes from the sent request, while the zero test and the id come from the
        // response.
        int code = (int) getLong(src, (byte) 18);
        long id = getLong(res, (byte) 21);
        ArrayList<BodyMessage> messages = res.getBodies();
        if (flag)
            ((ListCallback) listener).onResultZero(isFailed, code, id, messages);
        else
            ((ListCallback) listener).onResultNonZero(isFailed, code, id, messages);
    }

    public interface ClosedCallback extends Callback {
        void onClosed();

        void onCloseFailed();
    }

    public interface ListCallback extends Callback {
        void onResultNonZero(boolean isFailed, int code, long id, ArrayList<BodyMessage> messages);

        void onListNoResponse();

        void onResultZero(boolean isFailed, int code, long id, ArrayList<BodyMessage> messages);

    }

    public interface StatusCallback extends Callback {
        void onStatusRejected(Transaction req, String reason);

        void onStatusDenied();

        void onStatusFailed();

        void onStatusSucceeded(long x, ArrayList<BodyMessage> messages);

    }

    public interface ReadyCallback extends Callback {
        void onReadyFailed();

        void onReady();

    }

}
