/*
 * Sends keepalive requests of method 7 and reports the outcome. On success it passes header 12 of
 * the response to a KeepAliveListener, and any failure becomes onKeepAliveFailed.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

/**
 * Handler that sends keepalive requests and reports their outcome.
 */
public class KeepAliveHandler extends BaseHandler {

	//=====================================================================
	// Instance state
	//=====================================================================
	
	private final byte messageType;

	//=====================================================================
	// Constructor
	//=====================================================================

	public KeepAliveHandler() {
		messageType = 4;
	}

   //=====================================================================
   // API
   //=====================================================================
	public void sendKeepAlive(int requestBroker) {
		CinPacket req = newRequest((byte) 7, 4L);
		// Header 19 is added only for a nonzero requestBroker, so 0 sends the request without it.
		if (requestBroker != 0)
			req.addHeader(new CinParameter((byte) 19, requestBroker));
		sendRequest(req);
	}
	
	//=====================================================================
	// BaseHandler overrides
	//=====================================================================

	@Override
	public void handleResponse(Transaction tx, CinResponse response) {
		final KeepAliveListener l = (KeepAliveListener) listener;
		
		// The long from header 12 is narrowed to int, so a value above Integer.MAX_VALUE wraps
		// around. The response must carry the header, since getHeader is called directly.
		int timeToLive = (int)response.getHeader((byte) 12).getLongValue();
		
		l.onKeepAliveOk(timeToLive);
	}

	@Override
	public void handleFailure(byte code, Transaction transaction) {
		final KeepAliveListener l = (KeepAliveListener) listener;
		
		// The failure code and transaction are not inspected, so every failure produces the same
		// callback.
		l.onKeepAliveFailed();
	}

	//=====================================================================
	// Listener surface
	//=====================================================================

	public interface KeepAliveListener extends Callback {
		
		void onKeepAliveOk(int msStillAlive);
		
		void onKeepAliveFailed();
	}
}
