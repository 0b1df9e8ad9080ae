package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;

public class IdListHandler extends BaseHandler {
    /**
     * Each id becomes its own parameter 18, in list order. Unboxing means the list and its
     * elements must be non-null. An empty list yields a request with no ids.
     */
    public static CinPacket createIdList(ArrayList<Long> ids) {
        CinPacket tr = newRequest((byte) 27, 2L);
        for (long i : ids)
            tr.addParameter(new CinParameter((byte) 18, i));
        return tr;
    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        // Only the first byte of the request opcode selects the case. Unmatched opcodes produce no
        // callback.
        switch (transaction.getRequest().opcode.asBytes()[0]) {
            case 1:
                // The stamp comes from the request's parameter 21 and is paired with the response
                // bodies.
                long stamp = transaction.getRequest().getParameter((byte) 21).asLong();
                ((IdListCallback) listener).onListAcknowledge(stamp, transaction.getResponse().getBodies());
                break;
            case 2:
                ((IdListCallback) listener).onListRelease(transaction.getResponse().getBodies());
                break;
            case 3:
                long item = transaction.getRequest().getParameter((byte) 18).asLong();
                ((IdListCallback) listener).onAcknowledge(item);
                break;
            case 4:
                ((IdListCallback) listener).onList(transaction.getResponse().getBodies());
                break;
            case 5:
                long expiredId = transaction.getRequest().getParameter((byte) 18).asLong();
                ((IdListCallback) listener).onRelease(expiredId);
                break;
        }


    }

    @Override
    public void handleFailure(byte code, Transaction transaction) {
        // The payload text is read once before the switch, even for opcodes that have no matching
        // case.
        String text = getPayloadString(transaction);
        switch (transaction.getRequest().opcode.asBytes()[0]) {
            case 1:
                ((IdListCallback) listener).onLabel(text);
                break;
            case 2:
                ((IdListCallback) listener).onTextRelease(text);
                break;
            case 3:
                long id = transaction.getRequest().getParameter((byte) 18).asLong();
                ((IdListCallback) listener).onNamedAcknowledge(id, text);
                break;
            case 4:
                ((IdListCallback) listener).onText(text);
                break;
            case 5:
                long expiredId = transaction.getRequest().getParameter((byte) 18).asLong();
                ((IdListCallback) listener).onNamedRelease(expiredId, text);
                break;
        }
    }

    /**
     * Each opcode has one success callback and one failure callback. For example, opcode 3 gives
     * onAcknowledge on success and onNamedAcknowledge on failure; opcode 5 gives onRelease and
     * onNamedRelease.
     */
    public interface IdListCallback extends BaseHandler.Callback {
        void onAcknowledge(long item);

        void onNamedAcknowledge(long id, String text);

        void onListAcknowledge(long stamp, ArrayList<BodyMessage> bodies);

        void onText(String text);

        void onList(ArrayList<BodyMessage> bodies);

        void onRelease(long item);

        void onNamedRelease(long id, String text);

        void onTextRelease(String text);

        void onListRelease(ArrayList<BodyMessage> bodies);

        void onLabel(String text);
    }
}
