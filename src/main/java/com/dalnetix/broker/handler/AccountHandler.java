/*
 * Builds account request packets and turns their outcomes into AccountListener callbacks. Static
 * builders create packets with newRequest and fill numbered parameters or a body. BaseHandler
 * routes each finished transaction to handleResponse or handleFailure, which pick a branch by the
 * request's packet type and then by its message type. Several callbacks read values back from the
 * original request rather than from the response, so the parameter numbers used by the builders
 * and by the handlers must stay in step.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

public class AccountHandler extends BaseHandler {

    /**
     * Same as buildQueryWithFlag with the flag off, so the request carries no parameter 7 and the
     * result is reported as a non-detailed query.
     */
    public static CinPacket buildQuery(long customerId, long bizId) {
        return buildQueryWithFlag(customerId, bizId, false);
    }

    /**
     * Packet type 15 with message type 1, the pair handled under case 15 below. Parameter 7 is
     * added only when flag is true, and handleResponse tests only whether it is present, not its
     * value.
     */
    public static CinPacket buildQueryWithFlag(long customerId, long bizId, boolean flag) {
        CinPacket request = BaseHandler.newRequest((byte) 15, 1L);
        BaseHandler.putLong(request, (byte) 2, customerId);
        BaseHandler.putLong(request, (byte) 21, bizId);
        if (flag) {
            BaseHandler.putLong(request, (byte) 7, 1);
        }
        return request;
    }

    /**
     * Packet type 1 with message type 9. The receiver in parameter 21 is read back from the
     * request in both outcome handlers, and a null or empty receiver produces no callback there.
     * The payload bytes become the body unchanged.
     */
    public static CinPacket buildNamedPayload(String receiver, int flag, byte[] payload) {
        CinPacket request = BaseHandler.newRequest((byte) 1, 9L);
        BaseHandler.putLong(request, (byte) 22, flag);
        BaseHandler.putString(request, (byte) 21, receiver);
        request.setBody(payload);

        return request;
    }

    /**
     * Packet type 1 with message type 10. The customer id goes both into outer parameter 2 and
     * into the nested body message. dispatchPayload later parses that body and reads its parameter
     * 2 as the receiver, which is null when receiver was null here.
     */
    public static CinPacket buildNamedRequest(long customerId, String receiver) {
        CinPacket request = BaseHandler.newRequest((byte) 1, 10L);
        request.addParameter(new CinParameter((byte) 2, customerId));

        // inner message sent as the request body
        CinMessage payload = new CinMessage((byte) 1);
        BaseHandler.putLong(payload, (byte) 1, customerId);
        if (receiver != null) {
            BaseHandler.putString(payload, (byte) 2, receiver);
        }
        request.setBody(payload.toBytes());
        return request;
    }


    /**
     * Reached for non-success responses, drops and timeouts alike, and the type argument is not
     * consulted. Message type 10 calls dispatchPayload with null and therefore produces no
     * callback. Any packet or message type not listed is ignored.
     */
    @Override
    public void handleFailure(byte type, Transaction transaction) {
        int msgType = getMessageType(transaction);
        switch (transaction.getRequest().getType()) {
            case 15:
                //on id query failed;
                if (msgType == 1) {
                    // This is the customer id put in by the query builder, or 0 when parameter 2
                    // is absent, through getLong.
                    long fromId = getLong(transaction.getRequest(), (byte) 2);
                    ((AccountListener) this.listener).onId(transaction, fromId);
                }
                break;

            case 1:
                if (msgType == 9) {
                    String errMsg = transaction.getRequest().getParam((byte) 21).asString();// receiver;
                    if (errMsg != null && !errMsg.isEmpty()) {
                        ((AccountListener) this.listener).onFlagText(false, transaction, errMsg);
                    }
                } else if (msgType == 8) {
                    ((AccountListener) this.listener).onTextResult(transaction, getPayloadString(transaction));
                } else if (msgType == 10) {
                    dispatchPayload(transaction, null);
                } else if (msgType == 17) {
                    ((AccountListener) this.listener).onFlagEvent(false, transaction);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        int msgType =getMessageType(transaction);
        switch (transaction.getRequest().getType()) {
            case 15:
                if (msgType == 1) {
                    // Count comes from response parameter 21 and defaults to 0 if missing.
                    // havePayload is true only when response parameter 19 equals exactly 1, so a
                    // missing parameter reads as false.
                    long count = getLong(response, (byte) 21);
                    long fromId = getLong(transaction.getRequest(), (byte) 2);

                    boolean havePayload = getLong(response, (byte) 19)==1;
                    byte[] payload = null;
                    if (response.getBody() != null) {
                        payload = response.getBody().asBytes();
                    }
                    // Presence of parameter 7 marks a query built with the flag set.
                    boolean detailQuery = transaction.getRequest().hasParam((byte) 7);

                    ((AccountListener) this.listener).onQueryResult(transaction, fromId, count, havePayload, payload, detailQuery);
                }
                break;

            case 1:
                if (msgType == 9) {
                    String errMsg = transaction.getRequest().getParam((byte) 21).asString();// receiver;
                    if (errMsg != null && !errMsg.isEmpty()) {
                        ((AccountListener) this.listener).onFlagText(true, transaction, errMsg);
                    }
                } else if (msgType == 8) {
                    // The id comes from the response's parameter 21 (0 if absent), while the body
                    // handed on is the request's own body, not the response's.
                    long custId = getLong(response, (byte) 21);
                    ((AccountListener) this.listener).onRecordResult(transaction, transaction.getRequest().getBody(), custId);
                } else if (msgType == 10) {
                    dispatchPayload(transaction, transaction.getResponse().getBody().asBytes());
                } else if (msgType == 17) {
                    ((AccountListener) this.listener).onFlagEvent(true, transaction);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Acts only on the success path: with a null payload nothing is parsed and no callback fires.
     * The request body is parsed as the nested message from buildNamedRequest, whose parameter 2
     * is the receiver. The response bytes are parsed as a message with an id (1), a business id
     * string (2), a type (3, narrowed to int) and an inner body passed on as raw bytes. Parameters
     * 1 to 3 and the body must all be present.
     */
    private void dispatchPayload(Transaction transaction, byte[] __payload) {

        if (__payload != null) {
            String fromObj = null;
            CinMessage reqMsg = CinMessageParser.parse(transaction.getRequest().getBody().asBytes());
            CinParameter attachment = reqMsg.getParam((byte) 2);
            if (attachment != null) {
                fromObj = attachment.asString();
            }

            CinMessage payload = CinMessageParser.parse(__payload);
            long fromId = payload.getParam((byte) 1).asLong();
            String bizId = payload.getParam((byte) 2).asString();
            int type = (int) payload.getParam((byte) 3).asLong();
            final byte[] realPayload = payload.getBody().asBytes();

            ((AccountListener) this.listener).onPayloadResult(transaction, fromId, bizId, type, realPayload, fromObj);
        }
    }


    /**
     * The object passed to init must implement this, since every callback goes through a cast to
     * this type and any other Callback type fails with ClassCastException. For onFlagEvent and
     * onFlagText the boolean is true on the response path and false on the failure path.
     */
    public interface AccountListener extends Callback {
        void onId(Transaction transaction, long fromId);

        void onQueryResult(Transaction transaction, long fromid, long count, boolean gotPayload,  byte[] payload, boolean detailed);

        void onPayloadResult(Transaction transaction, long fromid, String bizId, int flag, byte[] payload, String attachObj);

        void onRecordResult(Transaction transaction, BodyMessage payloadMsg, long msgId);

        void onTextResult(Transaction transaction, String errorMessage);

        void onFlagEvent(boolean byNameOnly, Transaction transaction);

        void onFlagText(boolean byNameOnly, Transaction transaction, String errorMessage);

    }


}
