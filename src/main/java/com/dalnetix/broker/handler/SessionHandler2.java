package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

public class SessionHandler2 extends BaseHandler {
	public interface SessionCallback extends BaseHandler.Callback {
		public void onBytes(byte[] response);

		public void onSessionData(String session, Transaction transaction);

		public void onSession(String session);

		public void onPair(String label, String label2);

		public void onConnected();

		public void onReset();

		public void onRetry();

		public void onDisconnected();

		public void onClosed();
	}

	@Override
	public void handleFailure(byte code, Transaction transaction) {
		// Routing uses the request method and, for method 1, the message type. A request without
		// the expected value produces no callback.
		if (transaction.getRequest().isMethod((byte) 7)) {
			if (transaction.getRequest().hasValue((byte) 8))
				((SessionCallback) listener).onSessionData(getPayloadString(transaction), transaction);
		} else if (transaction.getRequest().isMethod((byte) 15)) {
			if (transaction.getRequest().hasValue((byte) 2))
				((SessionCallback) listener).onConnected();
		} else if (transaction.getRequest().isMethod((byte) 1)) {
			switch (getMessageType(transaction)) {
			case 12:
				// The response may be null here, so it is checked before reading the flag. Flag
				// -127 selects onRetry; its absence or a null response selects onDisconnected.
				if (transaction.getResponse() != null && transaction.getResponse().hasFlag((byte) -127))
					((SessionCallback) listener).onRetry();
				else {
					((SessionCallback) listener).onDisconnected();
				}
				break;
			case 13:
				((SessionCallback) listener).onReset();
				break;
			}
		}

	}

	@Override
	public void handleResponse(Transaction transaction, CinResponse response) {
		if (transaction.getRequest().isMethod((byte) 7)) {
			if (transaction.getRequest().hasValue((byte) 8)) {
				// The session string comes from the request's parameter 20, not from the response.
				String session = getString(transaction.getRequest(), (byte) 20);
				((SessionCallback) listener).onSession(session);
			}
		} else if (transaction.getRequest().isMethod((byte) 15)) {
			if (transaction.getRequest().hasValue((byte) 2))
				((SessionCallback) listener).onBytes(response.toBytes());
		} else if (transaction.getRequest().isMethod((byte) 1)) {
			switch (getMessageType(transaction)) {
			case 12:
				// Both strings are read from the request and dereferenced directly, so a type-12
				// request must carry parameters 18 and 22.
				String info = transaction.getRequest().getParameter((byte) 18).asString();
				String session = transaction.getRequest().getParameter((byte) 22).asString();
				((SessionCallback) listener).onPair(info, session);
				break;
			case 13:
				((SessionCallback) listener).onClosed();
				break;
			}
		}
	}

}
