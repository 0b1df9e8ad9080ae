package com.dalnetix.broker.handler;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.message.Position;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds category 2 session requests and routes their outcomes by message type to the listener,
 * which must implement SessionCallback or the cast fails. Request parameters are read back from
 * the sent request, so callbacks see the values the caller passed in.
 */
public class SessionRequest extends BaseHandler {
    public interface SessionCallback extends Callback {
        void onEntriesReceived(boolean includeOnline, long offset, long future, int length, List<CinMessage> entries);

        void onEntriesFailed(boolean includeOnline, long offset, long future, int length);

        void onBasicFailed();

        void onBasicResponse(byte[] positionKey);

        void onItemFailed(Transaction transaction, long positionId);

        void onItemSucceeded(long positionId);

        void onTextFailed(long positionId, int kind, long other, String position, Transaction transaction);

        void onTextSucceeded(long positionId, int kind, long offset, String position, Transaction transaction);

        void onIdsFailed(long positionId);

        void onIdsReceived(long leftId, ArrayList<Long> rightIds);
    }

    /**
     * Type 3 carries no fields; its response is handed over whole as bytes.
     */
    public static CinPacket buildBasicRequest() {
        return SessionRequest.newRequest((byte) 2, 3L);
    }

    /**
     * Type 4. Header 19 is added only when registering, and the handlers test whether it is
     * present, not its value. Field 2 is left out for a negative id such as -1.
     */
    public static CinPacket buildRequest(boolean isRegister, long offset, long id, int size) {
        CinPacket req = SessionRequest.newRequest((byte) 2, 4L);
        if (isRegister)
            SessionRequest.putLong(req, (byte) 19, 1);
        CinMessage data = new CinMessage((byte) 2);
        SessionRequest.putLong(data, (byte) 1, offset);
        if (id >= 0)
            SessionRequest.putLong(data, (byte) 2, id);
        SessionRequest.putLong(data, (byte) 3, size);
        req.addBody(data.toBytes());
        return req;
    }

    /**
     * A message without a body yields an empty list; otherwise there is one Position per body, in
     * body order.
     */
    public static List<Position> parseEntries(byte[] payload) {
        CinMessage msg = CinMessageParser.parse(payload);
        List<Position> ret = new ArrayList<Position>();
        if (msg.getBody() == null)
            return ret;
        for (BodyMessage entry : msg.getBodies()) {
            Position one = new Position();
            CinMessage entryI = CinUtils.decodeMessage(entry);
            one.readFrom(entryI);
            ret.add(one);
        }
        return ret;
    }

    @Override
    public void handleFailure(byte code, Transaction trans) {
        int type = getMessageType(trans);
        // Types other than 3, 4, 5, 6 and 8 produce no callback.
        switch (type) {
            case 3: {
                ((SessionCallback) listener).onBasicFailed();
                break;
            }
            case 4: {
                boolean isRegister = (boolean) trans.getRequest().containsHeader((byte) 19);
                CinMessage data = CinUtils.decodeMessage(trans.getRequest().getBody());
                long offset = getLong(data, (byte) 1);
                long other = getLong(data, (byte) 2);
                // When the request came from buildRequest, this value was written from an int, so
                // narrowing it back loses nothing.
                int size = (int) getLong(data, (byte) 3);
                ((SessionCallback) listener).onEntriesFailed(isRegister, offset, other, size);
                break;
            }
            case 5: {
                long positionId = getLong(trans.getRequest(), (byte) 2);
                ((SessionCallback) listener).onItemFailed(trans, positionId);
                break;
            }
            case 6: {
                long positionId = getLong(trans.getRequest(), (byte) 2);
                ((SessionCallback) listener).onIdsFailed(positionId);
                break;
            }
            case 8: {
                long positionId = getLong(trans.getRequest(), (byte) 2);
                // Kind is narrowed to int; values outside the int range would wrap.
                int kind = (int) getLong(trans.getRequest(), (byte) 22);
                long other = getLong(trans.getRequest(), (byte) 21);
                String position = getString(trans.getRequest(), (byte) 7);
                ((SessionCallback) listener).onTextFailed(positionId, kind, other, position, trans);
                break;
            }

        }
    }

    @Override
    public void handleResponse(Transaction trans, CinResponse res) {
        int type = getMessageType(trans);
        switch (type) {
            case 3: {
                ((SessionCallback) listener).onBasicResponse(res.toBytes());
                break;
            }
            case 4: {
                boolean isRegister = (boolean) trans.getRequest().containsHeader((byte) 19);
                CinMessage data = CinUtils.decodeMessage(trans.getRequest().getBody());
                long offset = getLong(data, (byte) 1);
                long other = getLong(data, (byte) 2);
                int size = (int) getLong(data, (byte) 3);
                List<CinMessage> entries = new ArrayList<CinMessage>();
                // No body gives onEntriesReceived an empty list, never null.
                if (res.getBody() != null) {
                    for (BodyMessage entry : res.getBodies()) {
                        CinMessage one = CinUtils.decodeMessage(entry);
                        entries.add(one);
                    }
                }
                ((SessionCallback) listener).onEntriesReceived(isRegister, offset, other, size, entries);
                break;
            }
            case 5: {
                long positionId = getLong(trans.getRequest(), (byte) 2);
                ((SessionCallback) listener).onItemSucceeded(positionId);
                break;
            }
            case 6: {
                long positionId = getLong(trans.getRequest(), (byte) 2);
                ArrayList<Long> onlines = new ArrayList<Long>();
                // Every header 21 in the response becomes one id, in order; none gives an empty
                // list.
                for (CinParameter param : res.getHeaders((byte) 21)) {
                    onlines.add(param.getLong());
                }
                ((SessionCallback) listener).onIdsReceived(positionId, onlines);
                break;
            }
            case 8: {
                long positionId = getLong(trans.getRequest(), (byte) 2);
                int kind = (int) getLong(trans.getRequest(), (byte) 22);
                long other = getLong(trans.getRequest(), (byte) 21);
                String position = getString(trans.getRequest(), (byte) 7);
                ((SessionCallback) listener).onTextSucceeded(positionId, kind, other, position, trans);
                break;
            }
        }
    }
}
