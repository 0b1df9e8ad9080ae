package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;

public class StatusHandler extends BaseHandler {
    /**
     * The given list is set as the bodies without any per-entry encoding.
     */
    public static CinPacket createStatusList(ArrayList<BodyMessage> messages) {
        CinPacket tr = newRequest((byte) 26, 3L);
        tr.setBodies(messages);
        return tr;
    }

    @Override
    public void handleFailure(byte code, Transaction transaction) {
        // On failure, okay is false and a placeholder is sent: 0 for the id, null for the list.
        // Callers must check okay before using the value.
        int type = getMessageType(transaction);
        if (type == 3) {
            ((StatusCallback) listener).onStatusId(false, 0L);
        } else if (type == 4) {
            ((StatusCallback) listener).onStatusList(false, null);
        }
    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        int type = getMessageType(transaction);
        if (type == 3) {
            // The id comes from response parameter 21.
            long id = getLong(response, (byte) 21);
            ((StatusCallback) listener).onStatusId(true, id);
        } else if (type == 4) {
            ((StatusCallback) listener).onStatusList(true, response.getBodies());
        }
    }

    public interface StatusCallback extends BaseHandler.Callback {
        public void onStatusList(boolean okay, ArrayList<BodyMessage> messages);

        public void onStatusId(boolean okay, long id);
    }
}
