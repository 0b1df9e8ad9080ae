package com.dalnetix.broker.handler;

import com.dalnetix.message.Chunk;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;
import java.util.List;

public class RecordHandler extends BaseHandler {
    public interface RecordCallback extends BaseHandler.Callback {
        void onEmpty();

        void onNamedPair(long id, String text, Transaction transaction);

        void onPair(long id, long int2);

        void onBoundData(Transaction transaction, String software);

        void onBlob(String label, long revision, long id2, long extent, byte[] metadata);

        void onRecords(List<Chunk> result, long max);

        void onIds(List<Long> first);

        void onTextRequest(String package1, Transaction transaction);

        void onTextPair(String label, String package1);

        void onIdArray(long[] ids);

        void onRangeUpdate(long after, long within);
    }

    /**
     * The id goes in parameter 22, and the serialized request becomes the payload.
     */
    public static CinPacket createRecordRequest(int id, CinMessage request) {
        CinPacket tr = newRequest((byte) 1, 98L);
        putLong(tr, (byte) 22, id);
        tr.setPayload(request.toBytes());
        return tr;
    }

    public static CinPacket createIdRequest(long id) {
        CinPacket tr = newRequest((byte) 1, 99L);
        putLong(tr, (byte) 18, id);
        return tr;
    }

    /**
     * Each id becomes parameter 1 of an inner message, in list order. That message is serialized
     * into the payload.
     */
    public static CinPacket createIdsRequest(List<Long> ids) {
        CinPacket tr = newRequest((byte) 1, 97L);
        CinMessage msg = new CinMessage((byte) 1);
        for (long i : ids)
            putLong(msg, (byte) 1, i);
        tr.setPayload(msg.toBytes());
        return tr;
    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        switch (getMessageType(transaction)) {
            case 100:
                // A missing body yields an empty list, never null.
                List<Long> result = new ArrayList<Long>();
                if (response.getBody() != null) {
                    CinMessage m = CinUtils.decodeMessage(response.getBody());
                    for (CinParameter p : m.getParameters())
                        result.add(p.asLong());
                }
                ((RecordCallback) listener).onIds(result);
                break;
            case 97:
                long internal = getLong(response, (byte) 21);
                List<Chunk> results = new ArrayList<Chunk>();
                // Each response body decodes into one Chunk. start comes from parameter 1, end
                // from parameter 2, and data from the inner body. Body order is kept.
                for (BodyMessage b : response.getBodies()) {
                    CinMessage m = CinUtils.decodeMessage(b);
                    long start = m.getParameter((byte) 1).asLong();
                    long end = m.getParameter((byte) 2).asLong();
                    byte[] bytes = m.getBody().getBytes();
                    Chunk pair = new Chunk();
                    pair.start = start;
                    pair.end = end;
                    pair.data = bytes;
                    results.add(pair);
                }
                ((RecordCallback) listener).onRecords(results, internal);
                break;
            case 99: {
                long id2 = getLong(transaction.getRequest(), (byte) 18);
                long int2 = getLong(response, (byte) 21);
                ((RecordCallback) listener).onPair(id2, int2);
                break;
            }
            case 98: {
                // The label comes from the transaction attachment, which must be a String or the
                // cast fails.
                String label = (String) transaction.getAttachment();
                long revision = getLong(response, (byte) 6);
                long id2 = getLong(response, (byte) 18);
                long extent = getLong(response, (byte) 21);
                // These bytes are the request's own body, the data that was sent, not response
                // data.
                byte[] bytes = transaction.getRequest().getBody().getBytes();
                ((RecordCallback) listener).onBlob(label, extent, id2, revision, bytes);
            }
            break;
            case 101:
                // min comes from parameter 22 and max from parameter 19.
                long min = getLong(response, (byte) 22);
                long max = getLong(response, (byte) 19);
                ((RecordCallback) listener).onRangeUpdate(min, max);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleFailure(byte code, Transaction transaction) {
        switch (getMessageType(transaction)) {
            case 98: {
                String text = (String) transaction.getAttachment();
                // The response may be null on failure. Flag -127 selects onTextPair; otherwise
                // onTextRequest receives the payload text.
                if (transaction.getResponse() != null && transaction.getResponse().hasFlag((byte) -127)) {
                    ((RecordCallback) listener).onTextPair(text, getPayloadString(transaction));
                } else
                    ((RecordCallback) listener).onTextRequest(getPayloadString(transaction), transaction);
            }
            break;
            case 99: {
                long id = getLong(transaction.getRequest(), (byte) 18);
                ((RecordCallback) listener).onNamedPair(id, getPayloadString(transaction), transaction);
            }
            break;
            case 101:
                ((RecordCallback) listener).onBoundData(transaction, getPayloadString(transaction));
                break;
            case 97:
                // The ids are recovered by decoding the request body. Every parameter is read as a
                // long, in order.
                CinMessage message = CinUtils.decodeMessage(transaction.getRequest().getBody());
                // The array is sized to the parameter count, and index advances once per parameter
                // to stay within it.
                long[] ids = new long[message.getParameters().size()];
                int index = 0;
                for (CinParameter p : message.getParameters()) {
                    ids[index] = p.asLong();
                    index++;
                }
                ((RecordCallback) listener).onIdArray(ids);
                break;
            case 100:
                ((RecordCallback) listener).onEmpty();
                break;
            default:
                break;
        }
    }
}
