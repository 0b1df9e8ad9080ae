package com.dalnetix.broker.handler;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one batch query at a time. start overwrites the stored names, ids and callback, so an
 * instance must not start a new query before the last one completes.
 */
public class BatchQueryRequest extends
        BaseHandler {
    public static byte TYPE_NAME_QUERY = 2;
    public static byte TYPE_ID_QUERY = 3;

    public interface BatchCallback {
        void onQueryResult(String[] names,
               long[] ids);

        void onQueryFailed(List<String> originalNames,
               String message);
    }

    private List<String> names;
    private List<Long> ids;

    private BatchCallback callback;

    /**
     * Records the requested names (header 11) and ids (header 18) before sending, so response
     * items can be matched to them by index.
     */
    public void start(CinPacket req,
                      BatchCallback callback) {
        this.names = new ArrayList<String>();
        this.ids = new ArrayList<Long>();
        this.callback = callback;
        for (CinParameter param : req.getHeaders((byte) 11))
            this.names.add(param.getString());
        for (CinParameter param : req.getHeaders((byte) 18))
            this.ids.add(param.getLong());
        this.sendRequest(req);
    }

    @Override
    public void handleFailure(byte code, Transaction trans) {
        // Failure reports the names as requested, whatever the code.
        this.callback.onQueryFailed(names, "request failed");
    }

    @Override
    public void handleResponse(Transaction trans, CinResponse res) {
        this.handleItems(res);
    }

    private void handleItems(CinResponse res) {
        ArrayList<BodyMessage> messages = res.getBodies();
        // An empty response reports failure with the requested names, because the local arrays are
        // out of scope in that branch.
        if (!messages.isEmpty()) {
            long[] positionIds = new long[messages.size()];
            // This local shadows the names field, which still holds the requested names.
            String[] names = new String[messages.size()];
            for (int i = 0; i < messages.size(); i++) {
                CinMessage ent = CinUtils.decodeMessage(messages
                        .get(i));
                // Each body must carry headers 18 and 11. The zero-id fallback below applies only
                // when the response and request counts match, since it relies on index alignment.
                long id = ent.getHeader((byte) 18).getLong();
                String entrName = ent.getHeader((byte) 11).getString();
                positionIds[i] = id;
                names[i] = entrName;
                // A zero id falls back to the requested id at the same index.
                if (positionIds[i] == 0)
                    if (this.ids != null && this.ids.size() == messages.size())
                        positionIds[i] = this.ids.get(i);
            }
            this.callback.onQueryResult(names, positionIds);
        } else
            this.callback.onQueryFailed(names, "response empty");
    }
}
