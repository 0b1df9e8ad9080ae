/*
 * Builds session packets of type 21 and reports session outcomes to a SessionListener, choosing
 * the branch by message type. Message type 33 comes from buildSession, 35 from buildKeepAlive and
 * 37 from buildLogout. Type 37 has no case on either path, so logout outcomes produce no callback.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

public class SessionHandler extends BaseHandler {

    public interface SessionListener extends Callback {
        void onSessionResult(boolean created, String sessionId);

        void onSessionExpired(String sessionId);

        void onSessionEnded();

    }

    /**
     * The key goes in parameter 18, which both handlers read back as a string. The int arguments
     * are stored as long parameters 7, 10, 19 and 12.
     */
    public static CinPacket buildSession(String key, int flag, int mobileNum, int payMethod, int timerFlag) {
        CinPacket request = BaseHandler.newRequest((byte) 21, 33L);
        BaseHandler.putString(request, (byte) 18, key);
        BaseHandler.putLong(request, (byte) 7, flag);
        BaseHandler.putLong(request, (byte) 10, mobileNum);
        BaseHandler.putLong(request, (byte) 19, payMethod);
        BaseHandler.putLong(request, (byte) 12, timerFlag);
        return request;
    }

    public static CinPacket buildLogout(String str) {
        CinPacket request = BaseHandler.newRequest((byte) 21, 37L);
        BaseHandler.putString(request, (byte) 18, str);
        return request;
    }
    public static CinPacket buildKeepAlive(String str,int keepalive) {
        CinPacket request = BaseHandler.newRequest((byte) 21, 35L);
        BaseHandler.putString(request, (byte) 18, str);
        BaseHandler.putLong(request, (byte) 7, keepalive);
        return request;
    }

    @Override
    public void handleFailure(byte failedType, Transaction transaction) {
        //on failed
        int msgType = getMessageType(transaction);
        // A failed keep-alive passes the key from request parameter 18 as the errCode string.
        if (msgType == 35) {//keep alive
            String errCode = transaction.getRequest().getParam((byte) 18).asString();
            ((SessionListener) this.listener).onSessionResult(false, errCode);

        } else if (msgType == 33) {
            String sessionId = transaction.getRequest().getParam((byte) 18).asString();
            CinResponse response = transaction.getResponse();

            // Only when a response exists and carries flag -124 or -123 is the session reported
            // expired. A missing response, or any other response, reports onSessionResult with
            // false.
            if (response != null && (response.hasFlag((byte) -124) || response.hasFlag((byte) -123))) {
                ((SessionListener) this.listener).onSessionExpired(sessionId);
            } else {
                ((SessionListener) this.listener).onSessionResult(false, sessionId);
            }
        }

    }

    @Override
    public void handleResponse(Transaction transaction, CinResponse response) {
        int msgType = getMessageType(transaction);
        // A successful keep-alive reports true with the key. A successful buildSession request
        // reports onSessionEnded.
        if (msgType == 35) {
            String sessionId = transaction.getRequest().getParam((byte) 18).asString();
            ((SessionListener) this.listener).onSessionResult(true, sessionId);
        } else if (msgType == 33) {
            ((SessionListener) this.listener).onSessionEnded();
        }
    }
}
