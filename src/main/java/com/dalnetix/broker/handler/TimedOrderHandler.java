/*
 * Reports outcomes of message type 2 requests to a TimedOrderListener through its single callback.
 * Other message types produce no callback.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

public class TimedOrderHandler extends BaseHandler {

    public interface TimedOrderListener extends Callback {
        void onTimedOrder(boolean notFound, long srvId, boolean timeout, long timeCost, long sentTime);
    }


    @Override
    public void handleFailure(byte type, Transaction transaction) {
        int msgType=getMessageType(transaction);
        if(msgType==2){
            // On failure the first and third flags are false and cost and time are 0, with the id
            // taken from request parameter 2.
            long srv = getLong(transaction.getRequest(), (byte) 2);
            ((TimedOrderListener) this.listener).onTimedOrder(false, srv, false, 0, 0);
        }
    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        int msgType=getMessageType(transaction);
        if(msgType==2) {
            // minutes from the response, converted to milliseconds
            long sentTime=getLong(response,(byte) 12)*60*1000L;
            long srvId = getLong(transaction.getRequest(), (byte) 2);
            // A missing parameter 6 reports timeout true with cost 0. Otherwise timeout is false
            // and the cost is passed only when positive, so -4 becomes 0. The first argument is
            // true in every branch here.
            boolean notFound = !response.hasParam((byte) 6);

            if (notFound) {
                boolean timeout=true;
                ((TimedOrderListener) this.listener).onTimedOrder(true, srvId, timeout, 0, sentTime);
            } else {
                long timeCost = getLong(response, (byte) 6);
                if (timeCost > 0L) {
                    boolean timeout=false;
                    ((TimedOrderListener) this.listener).onTimedOrder(true, srvId, timeout, timeCost,sentTime);
                } else {
                    boolean timeout=false;
                    ((TimedOrderListener) this.listener).onTimedOrder(true, srvId, timeout, 0,sentTime);
                }
            }
        }
    }

}
