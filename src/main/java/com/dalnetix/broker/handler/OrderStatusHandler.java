/*
 * Builds status and order queries and maps their outcomes to OrderStatusListener callbacks by
 * message type. Each builder marks in parameter 10 whether parameter 2 holds a numeric id (0) or a
 * string reference (1). The handlers read that flag back from the request, except for message
 * types 16 and 19 on success, which use the response's own parameter 10, to decide whether
 * parameter 2 is a number or a string. Failures mostly forward the response body text. Successes
 * decode counts, notes, or a status followed by lists of entries. Message types without a case
 * produce no callback on either path.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.message.Settings2;
import com.dalnetix.message.Status;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

import java.util.ArrayList;

public class OrderStatusHandler extends BaseHandler {
    public static String logTag = "";


    public interface OrderStatusListener extends Callback {

        void onPending(Transaction transaction);

        void onMessage(Transaction transaction, String msg);

        void onListResult(Transaction transaction, Status progressNote, ArrayList<Settings2> details);

        void onProgressNote(Transaction transaction, long opId, String progressNote);

        void onProgressNotice(Transaction transaction, long opId, String stepInfo, String progressNote);

        void onProgressCount(Transaction transaction, long submitId, long progressInt);

        void onProgressDetail(Transaction transaction, long submitId, long progressInt, String progressNote);

        void onSnapshot(Transaction transaction);

        void onAccepted(Transaction transaction);

        void onCancelled(Transaction transaction, String errMsg);

        void onNamedResult(Transaction transaction, long fid, String name);

        void onCountResult(Transaction transaction, long fid, long tid);

        void onClosed(Transaction transaction);

        void onFinished(Transaction transaction);

        void onStatusText(Transaction transaction, String len);

        void onTotalResult(Transaction transaction, long fid, long len);

        void onRemoved(Transaction transaction, String errCode);

        void onRetry(Transaction transaction, String errCode);

        void onTimeout2(Transaction transaction);

        void onWarning(Transaction transaction, String progressNote);

        void onHint(Transaction transaction, String from);

        void onNotify(Transaction transaction, String target);

    }

    /**
     * Packet type 81 with message type 19. The cargo is a numeric parameter 2 and parameter 10 is
     * set to 0.
     */
    public static CinPacket buildStatusQuery(long contractId, long cargoId, String key) {
        CinPacket msg = BaseHandler.newRequest((byte) 81, 19L);
        BaseHandler.putLong(msg, (byte) 1, contractId);
        BaseHandler.putLong(msg, (byte) 2, cargoId);
        BaseHandler.putString(msg, (byte) 18, key);
        BaseHandler.putLong(msg, (byte) 10, 0);
        return msg;
    }

    /**
     * Same request as buildStatusQuery, but the cargo is a string in parameter 2 and parameter 10
     * is 1, which steers handling to the keyed branches.
     */
    public static CinPacket buildStatusQueryByKey(long contractId, String cargoByRef, String key) {
        CinPacket msg = BaseHandler.newRequest((byte) 81, 19L);
        BaseHandler.putLong(msg, (byte) 1, contractId);
        BaseHandler.putString(msg, (byte) 2, cargoByRef);
        BaseHandler.putLong(msg, (byte) 10, 1);
        BaseHandler.putString(msg, (byte) 18, key);
        return msg;
    }

    /**
     * Message type 20 counterpart of buildStatusQuery, with a numeric cargo id and parameter 10 at
     * 0.
     */
    public static CinPacket buildOrderQuery(long contractId, long cargoId, String key) {
        CinPacket msg = BaseHandler.newRequest((byte) 81, 20L);
        BaseHandler.putLong(msg, (byte) 1, contractId);
        BaseHandler.putLong(msg, (byte) 2, cargoId);
        BaseHandler.putString(msg, (byte) 18, key);
        BaseHandler.putLong(msg, (byte) 10, 0);
        return msg;
    }

    /**
     * Message type 20 with a string cargo reference and parameter 10 at 1.
     */
    public static CinPacket buildOrderQueryByKey(long contractId, String cargoByRef, String key) {
        CinPacket msg = BaseHandler.newRequest((byte) 81, 20L);
        BaseHandler.putLong(msg, (byte) 1, contractId);
        BaseHandler.putString(msg, (byte) 2, cargoByRef);
        BaseHandler.putString(msg, (byte) 18, key);
        BaseHandler.putLong(msg, (byte) 10, 1);
        return msg;
    }




    /**
     * Prints the failure type to standard output, without a newline, before dispatching. For
     * message types 2 to 7 the text passed on is the response body, which is null when there is no
     * response or no body.
     */
    @Override
    public void handleFailure(byte failedType, Transaction transaction) {
        //on failed
        System.out.print("0819:failedType : " + failedType);
        int msgType = getMessageType(transaction);
        switch (msgType) {
            case 1:
                ((OrderStatusListener) this.listener).onPending(transaction);
                break;
            case 2:
                String errMsg = getPayloadString(transaction);
                ((OrderStatusListener) this.listener).onMessage(transaction, errMsg);
                break;
            case 3:
                errMsg = getPayloadString(transaction);
                ((OrderStatusListener) this.listener).onCancelled(transaction, errMsg);
                break;
            case 4:
                errMsg = getPayloadString(transaction);
                ((OrderStatusListener) this.listener).onStatusText(transaction, errMsg);
                break;
            case 5:
                errMsg = getPayloadString(transaction);
                ((OrderStatusListener) this.listener).onRemoved(transaction, errMsg);
                break;
            case 6:
                errMsg = getPayloadString(transaction);
                ((OrderStatusListener) this.listener).onRetry(transaction, errMsg);
                break;
            case 7:
                errMsg = getPayloadString(transaction);
                ((OrderStatusListener) this.listener).onWarning(transaction, errMsg);
                break;
            case 16:
            case 19:
                // Flag 1 means the query was built by key, so parameter 2 is read back as the
                // string reference. Any other value, including a missing parameter read as 0,
                // treats parameter 2 as a numeric id. For example, buildStatusQuery sets 0 and
                // ends in onProgressCount.
                boolean boardRef = getLong(transaction.getRequest(), (byte) 10) == 1;
                if (boardRef) {
                    long fid = getLong(transaction.getRequest(), (byte) 1);
                    String key = getString(transaction.getRequest(), (byte) 2);
                    ((OrderStatusListener) this.listener).onNamedResult(transaction, fid, key);
                } else {
                    long fid = getLong(transaction.getRequest(), (byte) 1);
                    long tid = getLong(transaction.getRequest(), (byte) 2);
                    ((OrderStatusListener) this.listener).onProgressCount(transaction, fid, tid);
                }
                break;
            case 20:
                // Same flag test for message type 20: a keyed query reports only the reference to
                // onNotify, and a numeric one reports both ids to onTotalResult.
                boolean byName = getLong(transaction.getRequest(), (byte) 10) == 1;
                if (byName) {
                    long fid = getLong(transaction.getRequest(), (byte) 1);
                    String key = getString(transaction.getRequest(), (byte) 2);
                    ((OrderStatusListener) this.listener).onNotify(transaction, key);
                } else {
                    long fid = getLong(transaction.getRequest(), (byte) 1);
                    long len = getLong(transaction.getRequest(), (byte) 2);
                    ((OrderStatusListener) this.listener).onTotalResult(transaction, fid, len);
                }
                break;
        }

    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        // Prints to standard output, without a newline, before dispatching.
        System.out.print("0819: res ok");
        int msgType = getMessageType(transaction);

        switch (msgType) {
            case 1: {
                // Response parameter 18 is required. The note in parameter 11 is optional and
                // defaults to an empty string.
                long submitId = response.getParam((byte) 18).asLong();
                String progress_note="";
                if(response.getParam((byte) 11)!= null){
                    progress_note = response.getParam((byte) 11).asString();
                }
                ((OrderStatusListener) this.listener).onProgressNote(transaction, submitId, progress_note);
                break;
            }
            case 2:
                ((OrderStatusListener) this.listener).onAccepted(transaction);
                break;
            case 3:
                ((OrderStatusListener) this.listener).onFinished(transaction);
                break;
            case 4: {
                // first body is the status, the following bodies hold lists of entries
                Status progressNote = new Status();
                // Both objects are created before the loop, so a response without a body still
                // gives the listener an empty Status and an empty list. Each later body is decoded
                // into a message whose own bodies are each read into a Settings2 with
                // readExtended, all flattened into one list. For example, bodies [status, A with 2
                // entries, B with 1] give a list of 3 in that order.
                ArrayList<Settings2> payLoadList = new ArrayList<Settings2>();
                if(response.getBody()!=null) {
                    // Counts the bodies seen so that only the first, at index 0, is read as the
                    // status.
                    int statusId = 0;
                    for (BodyMessage bodyObject : response.getBodies()) {
                        if (statusId == 0) {
                            BodyMessage sub = bodyObject;
                            progressNote.readFrom(CinUtils.decodeMessage(sub));
                        } else {
                            BodyMessage payLoadBody = bodyObject;
                            CinMessage parsed =CinUtils.decodeMessage(payLoadBody);
                            ArrayList<BodyMessage> orderlist =parsed.getBodies();

                            for (BodyMessage order:orderlist){
                                Settings2 info = new Settings2();
                                CinMessage object  = CinUtils.decodeMessage(order);
                                info.readExtended(object);
                                payLoadList.add(info);
                            }
                        }
                        statusId++;
                    }
                }
                ((OrderStatusListener) this.listener).onListResult(transaction, progressNote, payLoadList);
                break;
            }
            case 5:
                ((OrderStatusListener) this.listener).onSnapshot(transaction);
                break;
            case 6:
                ((OrderStatusListener) this.listener).onClosed(transaction);
                break;
            case 7:
                ((OrderStatusListener) this.listener).onTimeout2(transaction);
                break;

            case 19:
            case 16: {
                // The flag comes from the response's own parameter 10 on this path, and a missing
                // flag takes the numeric branch. Parameters 1 and 2 must be present in either
                // branch. Parameter -1 holds an optional note that defaults to empty.
                CinParameter refParam = response.getParam((byte) 10);
                boolean namedRef = refParam != null && refParam.asLong()==1;
                if(namedRef) {
                    // In the keyed branch, response parameter 1 is passed as the long and
                    // parameter 2 as the key string.
                    long len = response.getParam((byte) 1).asLong();
                    String key = response.getParam((byte) 2).asString();
                    String progress_note = "";
                    if(response.getParam((byte) -1)!= null){
                        progress_note = response.getParam((byte) -1).asString();
                    }
                    ((OrderStatusListener) this.listener).onProgressNotice(transaction, len, key,progress_note);
                } else {
                    long submitId = response.getParam((byte) 1).asLong();
                    long progressInt = response.getParam((byte) 2).asLong();
                    String progress_note = "";
                    if(response.getParam((byte) -1)!= null){
                        progress_note = response.getParam((byte) -1).asString();
                    }
                    ((OrderStatusListener) this.listener).onProgressDetail(transaction, submitId, progressInt,progress_note);
                }

                break;
            }

            case 20: {
                // the by-key flag is read from the request here
                CinParameter refParam = transaction.getRequest().getParam((byte) 10);
                // A keyed request needs nothing from the response and passes only the request's
                // reference to onHint. Otherwise response parameters 1 and 2 must be present and
                // go to onCountResult.
                boolean namedRef = refParam != null && refParam.asLong()==1;
                if(namedRef) {
                    long fid = getLong(transaction.getRequest(), (byte) 1);
                    String key = getString(transaction.getRequest(), (byte) 2);
                    ((OrderStatusListener) this.listener).onHint(transaction, key);
                } else {
                    long submitId = response.getParam((byte) 1).asLong();
                    long tid = response.getParam((byte) 2).asLong();
                    ((OrderStatusListener) this.listener).onCountResult(transaction, submitId, tid);
                }
                break;
            }
        }
    }


}
