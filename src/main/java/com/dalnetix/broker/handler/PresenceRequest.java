package com.dalnetix.broker.handler;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.message.ChatMessage;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds category 28 requests. Every builder except type 1 puts the checksum, decoded from hex, in
 * header 18. Both handlers read it back from the sent request and pass it to the callback
 * hex-encoded.
 */
public class PresenceRequest extends BaseHandler {

    public interface PresenceCallback extends Callback {

        void onToggleResult(boolean succeeded, String x, boolean flag);

        void onModeResult(boolean succeeded, String x, boolean flag);

        void onCodeRequestFailed();

        void onGeneralResult(boolean succeeded);

        void onCodeRequestSucceeded(String x, String clientKey);

        void onFlagResult(boolean succeeded, String appName);

        void onIdListSucceeded(String x, ArrayList<Long> ids);

        void onLookupResult(boolean succeeded, String appName);

        void onCheckResult(boolean succeeded, String x);

        void onOptionResult(boolean succeeded, String x, boolean flag);

        void onStringRequestFailed(String x);

        void onSelectResult(boolean succeeded, String x, boolean flag);

        void onStringRequestSucceeded(String x, List<ChatMessage> messages,
               String autoOn);

        void onIdListFailed(String x, boolean flag);

        void onSettingResult(boolean succeeded, String x, boolean flag);
    }

    /**
     * Type 1 is the only request without header 18, so its handlers never read that header.
     */
    public static CinPacket buildCodeRequest(int code, int z) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 1L);
        PresenceRequest.putLong(ret, (byte) 10, code);
        PresenceRequest.putLong(ret, (byte) 19, z);
        return ret;
    }

    /**
     * Type 2. Header 22 repeats once per id in list order; an empty list sends none.
     */
    public static CinPacket buildIdListRequest(String origChecksum,
                                               long longestReconnectWait,
                                               String clientKeyVersion,
                                               String androidId, List<Long> positionIds) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 2L);
        PresenceRequest.putLong(ret, (byte) 1, longestReconnectWait);
        PresenceRequest.putString(ret, (byte) 11, clientKeyVersion);
        PresenceRequest.putString(ret, (byte) 23, androidId);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        for (Long id : positionIds)
            PresenceRequest.putLong(ret, (byte) 22, id);
        return ret;
    }

    /**
     * Shares type 2 with the list variant, adding a name in header 2 and a single id. Both report
     * through onIdListSucceeded or onIdListFailed. The id must not be null, since it is unboxed.
     */
    public static CinPacket buildNamedRequest(String origChecksum,
                                              long longestReconnectWait,
                                              String clientKeyVersion,
                                              String androidId,
                                              String entrName, Long id) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 2L);
        PresenceRequest.putLong(ret, (byte) 1, longestReconnectWait);
        PresenceRequest.putString(ret, (byte) 11, clientKeyVersion);
        PresenceRequest.putString(ret, (byte) 23, androidId);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        PresenceRequest.putString(ret, (byte) 2, entrName);
        PresenceRequest.putLong(ret, (byte) 22, id);
        return ret;
    }

    /**
     * Type 3. Header 10 is always written, as 1 or 0.
     */
    public static CinPacket buildFlagRequest(String origChecksum,
                                             boolean toTagIfTrue) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 3L);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        if (toTagIfTrue)
            PresenceRequest.putLong(ret, (byte) 10, 1);
        else
            PresenceRequest.putLong(ret, (byte) 10, 0);
        return ret;
    }

    public static CinPacket buildStringRequest(String origChecksum) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 4L);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        return ret;
    }

    /**
     * Type 6. Headers 10 and 19 take 1 or 2, never 0. The handlers report only header 10, as true
     * when it is 1, that is, when folded.
     */
    public static CinPacket buildModeRequest(
            String origChecksum, boolean folded, boolean direct) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 6L);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        PresenceRequest.putLong(ret, (byte) 10, folded ? 1 : 2);
        PresenceRequest.putLong(ret, (byte) 19, direct ? 1 : 2);
        return ret;
    }

    public static CinPacket buildLookupRequest(String origChecksum) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 7L);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        return ret;
    }

    /**
     * Type 9 with header 10 set to 1; the handlers report this as autoSelect true.
     */
    public static CinPacket buildSelectRequest(String origChecksum) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 9L);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        PresenceRequest.putLong(ret, (byte) 10, 1);
        return ret;
    }

    /**
     * Same type as buildSelectRequest. Header 10 set to 2 makes the handlers report autoSelect
     * false.
     */
    public static CinPacket buildDeselectRequest(String origChecksum) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 9L);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        PresenceRequest.putLong(ret, (byte) 10, 2);
        return ret;
    }

    public static CinPacket buildIdRequest(String origChecksum, long offset,
                                           long other, int size) {
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 13L);
        PresenceRequest.putLong(ret, (byte) 1, offset);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        PresenceRequest.putLong(ret, (byte) 2, other);
        PresenceRequest.putLong(ret, (byte) 10, size);
        return ret;
    }


    /**
     * Type 80. Header 10 is inverted from the flag: 0 when registering, 1 otherwise.
     */
    public static CinPacket buildIdListRequest(
            String origChecksum, ArrayList<Long> others, long offset,
            boolean isRegister) {
        long refer = isRegister ? 0 : 1;
        CinPacket ret = PresenceRequest.newRequest((byte) 28, 80L);
        PresenceRequest.putLong(ret, (byte) 1, offset);
        PresenceRequest.putBytes(ret, (byte) 18, CinUtils.fromHex(origChecksum));
        PresenceRequest.putLong(ret, (byte) 10, refer);
        for (Long other : others)
            PresenceRequest.putLong(ret, (byte) 22, other);
        return ret;
    }

    @Override
    public void handleFailure(byte code, Transaction trans) {
        int type = getMessageType(trans);
        System.out.println("onrespsenotok---" + type);
        // A type 1 request has no header 18, so it is handled before the checksum is read.
        if (type == 1) {
            ((PresenceCallback) listener).onCodeRequestFailed();
        } else {
            // Every other builder sets header 18; it is re-encoded to hex for the callbacks.
            String origChecksum =
                    trans.getRequest().getHeader((byte) 18)
                            .getHexString();
            // The boolean flags below come from header 10 of the sent request and are true only
            // when it is 1. For type 2 the flag is instead whether the response status is -123,
            // which reads the response itself.
            if (type == 9) {
                boolean autoSelect =
                        getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onSelectResult(false, origChecksum,
                        autoSelect);
            } else if (type == 6) {
                boolean flag = getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onModeResult(false, origChecksum, flag);
            } else if (type == 10) {
                boolean flag = getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onSettingResult(false, origChecksum, flag);
            } else if (type == 8) {
                boolean autoSelect =
                        getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onOptionResult(false, origChecksum, autoSelect);
            } else if (type == 7) {
                ((PresenceCallback) listener).onLookupResult(false, origChecksum);
            } else if (type == 5) {
                boolean flag = getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onToggleResult(false, origChecksum, flag);
            } else if (type == 4) {
                ((PresenceCallback) listener).onStringRequestFailed(origChecksum);
            } else if (type == 3) {
                ((PresenceCallback) listener).onFlagResult(false, origChecksum);
            } else if (type == 2) {
                ((PresenceCallback) listener).onIdListFailed(
                        origChecksum,
                        trans.getResponse().isStatusCode((byte) -123));
            } else if (type == 11) {
                ((PresenceCallback) listener).onGeneralResult(false);
            } else if (type == 12) {
                ((PresenceCallback) listener).onCheckResult(false, origChecksum);
            }
        }
    }

    @Override
    public void handleResponse(Transaction trans, CinResponse res) {
        int type = (int) trans.getRequest().event.getLong();
        if (type == 1) {
            // A type 1 response carries the checksum in header 18 and the client key in header 7.
            String origChecksum =
                    res.getHeader((byte) 18).getHexString();
            String origPairId =
                    res.getHeader((byte) 7).getString();
            ((PresenceCallback) listener).onCodeRequestSucceeded(origChecksum, origPairId);
        } else {
            String origChecksum =
                    trans.getRequest().getHeader((byte) 18)
                            .getHexString();
            if (type == 9) {
                boolean autoSelect =
                        getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onSelectResult(true, origChecksum, autoSelect);
            } else if (type == 6) {
                boolean flag = getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onModeResult(true, origChecksum, flag);
            } else if (type == 10) {
                boolean flag = getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onSettingResult(true, origChecksum, flag);
            } else if (type == 7) {
                ((PresenceCallback) listener).onLookupResult(true, origChecksum);
            } else if (type == 8) {
                boolean autoSelect =
                        getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onOptionResult(true, origChecksum, autoSelect);
            } else if (type == 5) {
                boolean flag = getLong(trans.getRequest(), (byte) 10) == 1;
                ((PresenceCallback) listener).onToggleResult(true, origChecksum, flag);
            } else if (type == 4) {
                // Each body becomes one ChatMessage; header 7 of the response is passed along as
                // autoOn.
                ArrayList<ChatMessage> messages =
                        new ArrayList<ChatMessage>();
                for (BodyMessage msg : res.getBodies())
                    messages.add(new ChatMessage(msg));
                String autoOn =
                        res.getHeader((byte) 7).getString();
                ((PresenceCallback) listener).onStringRequestSucceeded(origChecksum, messages, autoOn);
            } else if (type == 3) {
                ((PresenceCallback) listener).onFlagResult(true, origChecksum);
            } else if (type == 2) {
                // Stays null when the response has no header 22, so onIdListSucceeded gets null
                // rather than an empty list. Headers of other types are skipped.
                ArrayList<Long> others = null;
                for (CinParameter param : res.getHeaders()) {
                    switch (param.getType()) {
                        case 22:
                            if (others == null)
                                others = new ArrayList<Long>();
                            others.add(param.getLong());
                            break;
                    }
                }
                ((PresenceCallback) listener).onIdListSucceeded(origChecksum, others);
            } else if (type == 11) {
                ((PresenceCallback) listener).onGeneralResult(true);
            } else if (type == 12) {
                ((PresenceCallback) listener).onCheckResult(true, origChecksum);
            }
        }
    }
}
