/*
 * Holds the send and dispatch logic shared by all handlers: the client that sends packets and the
 * listener that receives results. init or setClient must supply a client before any send;
 * otherwise a send only logs and the packet goes out nowhere. As the TransactionListener handed to
 * the client, it sorts each finished transaction into handleResponse or handleFailure. It also
 * offers static helpers that build packets and readers that tolerate missing parameters.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.client.AllStarClient;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.TransactionListener;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

import java.util.Arrays;

public abstract class BaseHandler implements TransactionListener {
    /**
     * Set by init. Subclasses cast it to their own listener interface.
     */
    protected Callback listener;
    protected AllStarClient client;

    public interface Callback {
    }

    /**
     * A null client is logged with the current stack trace but still stored, so a later setClient
     * can supply one.
     */
    public void init(AllStarClient clientdelivery, final Callback cb) {
        if (clientdelivery == null) {
            AllStarClient.getLogger().

                    logInfo("broker init error client == null. stack trace:" +
                            Arrays.toString(Thread.currentThread().

                                    getStackTrace()));

        }
        this.client = clientdelivery;
        this.listener = cb;
    }

    /**
     * A null argument keeps the current client. The log fires only when no client is set after
     * that.
     */
    public void setClient(final AllStarClient mclient) {
        if (mclient != null) {
            this.client = mclient;
        }
        if (this.client == null) {
            AllStarClient.getLogger().

                    logInfo("broker init error client == null. stack trace:" +
                            Arrays.toString(Thread.currentThread().

                                    getStackTrace()));

        }
    }


    @Override
    public void onResponse(Transaction transaction) {
        // Only a response carrying flag -128 counts as success; any other response goes to
        // handleFailure with type 1. Dropped transactions use type 2 and timeouts use type 3.
        if (transaction.getResponse().hasFlag((byte) -128)) {
            handleResponse(transaction, transaction.getResponse());
        } else {
            handleFailure((byte) 1, transaction);
        }
    }

    @Override
    public void onDropped(Transaction transaction) {
        handleFailure((byte) 2, transaction);
    }

    @Override
    public void onTimeout(Transaction transaction) {
        handleFailure((byte) 3, transaction);
    }


    /**
     * Passes null as the listener, so no handler callback runs for this packet.
     */
    public void sendWithoutEvent(final CinPacket msg) {
        if (this.client != null) {
            client.sendCommand(msg, null).send();
        } else {

            AllStarClient.getLogger().logInfo("broker init error client == null. sendRequestWithoutEvent:" +
                    msg.describe());

        }

    }


    /**
     * Registers this handler as the listener, so the outcome comes back through onResponse,
     * onDropped or onTimeout.
     */
    public void sendRequest(final CinPacket msg) {
        if (this.client != null) {
            client.sendCommand(msg, this).send();
        } else {
            AllStarClient.getLogger().logInfo("broker init error client == null. sendRequest:" +
                    msg.describe());

        }

    }

    /**
     * 传入包装对象（业务对象）attachment;
     */
    public void sendWithObject(final CinPacket msg, Object attachment) {
        // The attachment is set before send(), so it is already on the transaction when the send
        // starts.
        if (this.client != null) {
            Transaction transaction = client.sendCommand(msg, this);
            transaction.setAttachment(attachment);
            transaction.send();
        } else {

            AllStarClient.getLogger().logInfo("broker init error client == null. sendRequestWithObj:" +
                    msg.describe());

        }
    }

    public abstract void handleResponse(Transaction transaction, CinResponse response);

    public abstract void handleFailure(byte type, Transaction transaction);

    /**
     * Every built request starts with the message type as parameter 13, and further parameters are
     * appended after it.
     */
    public static CinPacket newRequest(byte type, long msgType) {
        CinPacket request = new CinPacket(type);
        request.addParameter(new CinParameter((byte) 13, msgType));
        return request;
    }


    public static void putString(CinMessage request, byte type, String value) {
        request.addParameter(new CinParameter(type, value));
    }


    public static void putBytes(CinMessage request, byte type, byte[] value) {
        request.addParameter(new CinParameter(type, value));
    }

    public static void putLong(CinMessage request, byte type, long value) {
        request.addParameter(new CinParameter(type, value));
    }

    public byte[] getBytes(CinMessage transaction, byte type) {
        if (transaction.hasParam(type)) {
            return transaction.getParam(type).asBytes();
        } else {
            return null;
        }
    }

    /**
     * Returns 0 for a missing parameter, so an absent value and an explicit 0 look the same to
     * callers. getBytes and getString return null instead.
     */
    public long getLong(CinMessage request, byte type) {
        if (request.hasParam(type)) {
            return request.getParam(type).asLong();
        } else {
            return 0L;
        }
    }
    public String getString(CinMessage request, byte type) {
        if (request.hasParam(type)) {
            return request.getParam(type).asString();
        } else {
            return null;
        }
    }



    /**
     * Reads the request's typeParam and falls back to 0 when it is null. No subclass here has a
     * case for 0, so such transactions get no callback.
     */
    public int getMessageType(Transaction transaction) {
        return transaction.getRequest().typeParam != null ?
                (int) transaction.getRequest().typeParam.asLong() :
                0;
    }

    /**
     * response.body to string, or null
     */
    public static String getPayloadString(Transaction transaction) {
        // Null when the transaction has no response or the response has no body.
        String payLoadStr = null;
        if (transaction.getResponse() != null && transaction.getResponse().getBody() != null) {
            payLoadStr = transaction.getResponse().getBody().asString();
        }

        return payLoadStr;
    }
}
