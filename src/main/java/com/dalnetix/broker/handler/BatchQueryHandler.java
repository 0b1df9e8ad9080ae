/*
 * Sends batch queries and turns their outcomes into BatchQueryListener callbacks, choosing the
 * branch by message type alone. For message types 18 and 5 the result lists are rebuilt from the
 * original request: names from its parameters 11 and ids from its bodies. Both outcome paths
 * therefore report what was asked for, and only type 6 reads records from the response. Message
 * types without a case produce no callback.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.message.Header2;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

import java.util.ArrayList;
import java.util.List;

public class BatchQueryHandler extends BaseHandler {

    // 批量命名请求
    public static CinPacket buildStringBatch(ArrayList<String> names) {
        // Each name becomes its own parameter 11 in list order. Duplicates are kept, and an empty
        // list gives a request with only the type parameter. A null list throws
        // NullPointerException in the loop.
        CinPacket request = BaseHandler.newRequest((byte) 1, 18L);
        for (String name : names) {
            putString(request, (byte) 11, name);
        }
        return request;
    }


    public interface BatchQueryListener extends Callback {


        void onEmpty();

        void onIdList(Transaction transaction, ArrayList<Long> fromList);

        void onIdBatch(Transaction transaction, int count, ArrayList<Long> payload);

        void onRecordBatch(Transaction transaction, long count, List<Header2> payload);

        void onNameList(Transaction transaction, ArrayList<String> namelist);

        void onTagList(Transaction transaction, ArrayList<String> namelist);
    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        int msgType = getMessageType(transaction);
        switch (msgType) {
            case 6:
                // Response parameter 21 must be present, since it is read without a default.
                // Records are taken only when a body exists; each body is decoded and read into a
                // fresh Header2, keeping response order.
                long count = response.getParam((byte) 21).asLong();
                List<Header2> payload = new ArrayList<Header2>();
                if(response.getBody() != null) {
                    for (BodyMessage bodyObject : response.getBodies()) {
                        Header2 h = new Header2();
                        CinMessage recordedMessage = CinUtils.decodeMessage(bodyObject);
                        h.readFrom(recordedMessage);
                        payload.add(h);
                    }
                }
                ((BatchQueryListener) this.listener).onRecordBatch(transaction, count, payload);

                break;

            case 18:
                // Names come from the request's parameter 11 entries, skipping null entries and
                // other parameter numbers, so the list mirrors what buildStringBatch sent.
                ArrayList<String> names = new ArrayList<String>();
                if(transaction.getRequest().getParams() != null){
                    for(CinParameter obj : transaction.getRequest().getParams()){
                        if (obj == null || !obj.matches((byte) 11)) {
                            continue;
                        }
                        names.add(obj.asString());
                    }
                }
                ((BatchQueryListener) this.listener).onNameList(transaction, names);

                break;

            case 5:
                // Each request body is parsed and only the first message's parameter 1 is used.
                // Ids must be positive and are kept once, in first-seen order: bodies holding 7,
                // 0, 7 and 3 give [7, 3]. contains() scans the list, so the cost grows with the
                // square of the body count.
                List<Long> TvalueList = new ArrayList<>();
                if (null!= transaction.getRequest().getBodies()) {
                    CinMessageParser decoder = new CinMessageParser();
                    for (BodyMessage obj : transaction.getRequest().getBodies()) {
                        // A body that fails to parse is skipped silently, and the rest still
                        // count.
                        try {
                            byte[] bstr = obj.asBytes();
                            List<CinMessage> parsed = decoder.parse(bstr, bstr.length);
                            if (parsed != null && !parsed.isEmpty()) {
                                CinParameter p = parsed.get(0).getParam((byte) 1);
                                if (p != null) {
                                    long mid = p.asLong();
                                    if (mid > 0 && !TvalueList.contains(mid)) {
                                        TvalueList.add(mid);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                // Request parameter 10, or 0 when missing, narrowed to int for onIdBatch.
                long tid = getLong(transaction.getRequest(), (byte) 10);
                ((BatchQueryListener) this.listener).onIdBatch(transaction, (int) tid, (ArrayList<Long>) TvalueList);
                break;
        }
    }

    @Override
    public void handleFailure(byte type, Transaction transaction) {
        int msgType = getMessageType(transaction);
        switch (msgType) {
            case 6:
                ((BatchQueryListener) this.listener).onEmpty();
                break;

            // Same name extraction as the success path, but reported through onTagList.
            case 18:
                ArrayList<String> names = new ArrayList<String>();
                if(transaction.getRequest().getParams() != null){
                    for(CinParameter obj : transaction.getRequest().getParams()){
                        if (obj == null || !obj.matches((byte) 11)) {
                            continue;
                        }
                        names.add(obj.asString());
                    }
                }
                ((BatchQueryListener) this.listener).onTagList(transaction, names);
                break;

            // Same id extraction as the success path. On failure the list goes to onIdList without
            // the parameter 10 count.
            case 5:
                List<Long> TvalueList = new ArrayList<>();
                if (null!= transaction.getRequest().getBodies()) {
                    CinMessageParser decoder = new CinMessageParser();
                    for (BodyMessage obj : transaction.getRequest().getBodies()) {
                        try {
                            byte[] bstr = obj.asBytes();
                            List<CinMessage> parsed = decoder.parse(bstr, bstr.length);
                            if (parsed != null && !parsed.isEmpty()) {
                                CinParameter p = parsed.get(0).getParam((byte) 1);
                                if (p != null) {
                                    long mid = p.asLong();
                                    if (mid > 0 && !TvalueList.contains(mid)) {
                                        TvalueList.add(mid);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                ((BatchQueryListener) this.listener).onIdList(transaction, (ArrayList<Long>) TvalueList);
                break;

        }
    }

}
