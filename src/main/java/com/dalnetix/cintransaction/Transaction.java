package com.dalnetix.cintransaction;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.client.AllStarClient;
import com.dalnetix.client.Logger;
import com.dalnetix.client.NullLogger;

import java.util.ArrayList;

/**
 * Represents a transaction between two systems
 */
public class Transaction {
    /**Represents the transaction manager associated with the transaction (optional)**/
    private TransactionManager manager;

    /**Represents the cintransaction request**/
    private CinPacket request;

    /**Represents the cintransaction response for this transaction (if received / sent)**/
    private CinResponse response;

    /**Represents the transaction's unique key**/
    private String key;

    /**Transient object to attach to transaction**/
    private Object attachment;

    /**Timestamp of transaction creation**/
    private long timestamp;

    /**Listener told about the response, a drop or a timeout**/
    private TransactionListener listener;

    /**
     * Represents attachments that come with the response message (to be added to the Response object
     * before onResponse is called on the listener)
     **/
    private ArrayList<BodyMessage> attachments;

    /**
     * Construct a transaction for a request. If the request has no key yet, the
     * provided TransactionManager assigns one.
     *
     * @param request Request of the transaction
     */
    Transaction(TransactionManager manager, CinPacket request, TransactionListener listener) {
        this.manager = manager;
        this.request = request;

        // A key is assigned only when there is a manager. Without one, the request keeps whatever
        // key it already has.
        if (manager != null && request.keyParameter == null) {
            //Transaction key has not been set. Use the next one from the manager
            request.setKeyParameter(manager.nextKey());
        }

        this.timestamp = System.currentTimeMillis();
        this.listener = listener;
        // Read after the key parameter is set, so it includes any key the manager just assigned.
        this.key = request.getKey();

        Logger logger = AllStarClient.getLogger();
        // Builds the message only when a real logger is present, so nothing is formatted when
        // logging is off.
        if (!(logger instanceof NullLogger)) {
            String message = new StringBuilder(256)
                    .append("CreateTransaction\r\n")
                    .append("Method: [")
                    .append(request.getMethod())
                    .append("]; ")
                    .append("key:[")
                    .append(this.key).append("]")
                    .toString();
            logger.logWith("CinStack", message);
        }
    }

    /**
     * Sets the creation timestamp of the transaction
     *
     * @param timestamp Time in milliseconds since the epoch
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public CinPacket getRequest() {
        return request;
    }

    public CinResponse getResponse() {
        return response;
    }

    /**
     * Sends a request for this transaction (if this is an outgoing transaction being sent to the CIN server)
     */
    public synchronized void send() {
        // Without a request nothing is sent, and the listener is not told.
        if (request == null) return;

        Logger logger = AllStarClient.getLogger();
        if (!(logger instanceof NullLogger)) {
            logger.logWith("CinStack", "Sending Request\r\n" + request);
        }

        // When there is no connection the listener gets onDropped once and is cleared, so a later
        // response or timeout reports nothing.
        if (manager == null || manager.getConnection() == null || !manager.getConnection().isConnected()) {
            //Not connected: the transaction cannot be sent, so drop it
            synchronized (this.key) {
                if (listener != null) {
                    //Tell the listener that the transaction was dropped
                    listener.onDropped(this);
                    listener = null;
                }
            }
        } else {
            //We're connected. Go ahead and send
            manager.getConnection().sendTransaction(this);
        }
    }

    /**
     * Replies to a transaction with a status code
     *
     * @param statusCode Status code to reply with
     */
    public void replyWithCode(byte statusCode) {
        // Built from the request so the response matches it.
        sendResponse(new CinResponse(request, statusCode));
    }

    /**
     * Sends a response for this transaction (if this is an incoming transaction that need a response)
     *
     * @param response Response to send
     */
    public void sendResponse(CinResponse response) {
        // A null response is ignored and the stored response stays as it was.
        if (response != null) {
            this.response = response;

            Logger logger = AllStarClient.getLogger();
            if (!(logger instanceof NullLogger)) {
                logger.logWith("CinStack", "Sending Response\r\n" + this.response);
            }

            // Without a connection the response is stored but not sent, and no error is raised.
            if (manager != null &&
                    manager.getConnection() != null &&
                    manager.getConnection().isConnected()) {

                //Got a connection. Send the response.
                manager.getConnection().write(this.response);
            }
        }
    }

    /**
     * Calculates whether this Transaction has timed out, based on its timestamp.
     *
     * @param timeoutMillis Time in milliseconds from the timestamp after which the transaction counts as timed out.
     * @return True if the Transaction elapsed the timeout period
     */
    boolean isTimedOut(long timeoutMillis) {
        // Strictly greater: with timestamp 1000 and a timeout of 60000, the transaction is not
        // timed out at 61000 but is at 61001.
        boolean timedOut = System.currentTimeMillis() - timestamp > timeoutMillis;
        return timedOut;
    }

    /**
     * Returns this transaction's unique key.
     *
     * @return String representing the transaction's unique key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Add attachments when receiving a response
     */
    public void addAttachments(ArrayList<BodyMessage> attachments) {
        // Created on first use; repeated calls append to the same list.
        if (this.attachments == null) {
            this.attachments = new ArrayList<BodyMessage>();
        }
        this.attachments.addAll(attachments);
    }

    /**
     * Triggered when a response is received for this transaction.
     * Internally handled. Should not be called by the user
     *
     * @param response Response received
     */
    public void onResponseReceived(CinResponse response) {
        // A timestamp of 0 means the manager has already removed this transaction
        // (removeTransaction sets it), so late responses are ignored.
        if (timestamp != 0) {
            this.response = response;

            Logger logger = AllStarClient.getLogger();
            if (!(logger instanceof NullLogger)) {
                logger.logWith("CinStack", "ResponseReceived. TransactionKey:\r\n" + this.key);
                logger.logWith("CinStack", "ResponseReceived. TransactionKey:\r\n" + this.response);
            }

            if (manager != null) {
                // Removed before the listener runs, so a sweep cannot also time it out.
                manager.removeTransaction(this.key);
            }

            // A response with this header is not final: the listener is not told, and the
            // transaction is re-added with a fresh timestamp, which restarts its 60 s timeout.
            if (response.containsHeader((byte) -78)) {
                //Update timestamp
                this.setTimestamp(response.getLongValue());

                //Update heartbeat
                this.refreshTimestamp();

                //Manually add back txn to transaction manager to avoid timeout
                manager.addTransaction(this.key, this);
            } else {
                // Final response: attachments are added to the response before onResponse, and the
                // listener is cleared afterwards.
                synchronized (this.key) {
                    if (listener != null) {
                        //Attach extra stuff to the Response
                        if (attachments != null) {
                            this.response.addBodies(attachments);
                        }

                        listener.onResponse(this);

                        listener = null;
                    }
                }
            }
        }
    }

    /**
     * Triggered when a response is timed out for this transaction.
     * Internally handled. Should not be called by the user
     */
    public void onTimeout() {
        Logger logger = AllStarClient.getLogger();
        if (!(logger instanceof NullLogger)) {
            logger.logWith("CinStack", "TimeOut. TransactionKey:" + this.key + "\r\n" + request);
        }

        //Alert the listener (if valid)
        synchronized (this.key) {
            if (listener != null) {
                // Cleared after the callback, so a later response or cancel notifies no one.
                listener.onTimeout(this);

                listener = null;
            }
        }
    }

    /**
     * Sets a transient object to attach to the transaction.
     *
     * @param obj Object to set
     */
    public void setAttachment(Object obj) {
        attachment = obj;
    }

    /**
     * Default getter for transient object associated with transaction
     *
     * @return Transient object
     */
    public Object getAttachment() {
        return attachment;
    }

    /**
     * No manager, so no key is assigned and the transaction is not tracked for timeouts.
     */
    public static Transaction create(CinPacket request, TransactionListener listener) {
        return new Transaction(null, request, listener);
    }

    /**
     * Reports a drop once but leaves the transaction tracked, so a later sweep finds no listener
     * to notify.
     */
    public void cancel() {
        synchronized (this.key) {
            if (listener != null) {
                listener.onDropped(this);
                listener = null;
            }
        }
    }

    /**
     * Sets the timestamp of the transaction to current time
     */
    void refreshTimestamp() {
        timestamp = System.currentTimeMillis();
    }
}
