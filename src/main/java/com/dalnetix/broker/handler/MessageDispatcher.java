/*
 * Routes the outcome of each finished transaction to a Listener, choosing the callback by the
 * transaction's message type. handleResponse reports success and handleFailure reports failure for
 * the same types. Most values are read back from the original request rather than the reply, so
 * the listener sees what was asked for. Types not listed produce no callback, and the inherited
 * listener must be a Listener or the cast throws ClassCastException.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

public class MessageDispatcher extends BaseHandler {

	/**
	 * Every callback except onRange carries the transaction, so a receiver can match it to the
	 * request it sent.
	 */
	public interface Listener extends BaseHandler.Callback {
		public abstract void onRange(long start, long len);
		public abstract void onLabel(String label, Transaction t);
		public abstract void onIdPair(boolean success, long queueId, long messageId, Transaction t);
		public abstract void onText(boolean success, String text, Transaction t);
		public abstract void onFlag(boolean success, boolean flag, Transaction t);
		public abstract void onName(boolean success, String text, Transaction t);		
		public abstract void onEnabled(boolean success, boolean flag, Transaction t);
		public abstract void onToggle(boolean success, boolean flag, Transaction t);
		public abstract void onAltToggle(boolean success, boolean flag, Transaction t);
	}

	@Override
	public void handleFailure(byte method, Transaction t) {
		int messageType = getMessageType(t);
		boolean flag;
		long queueId, messageId;
		String text;
		CinMessage msg;
		
		// With no reply to read, each case rebuilds its values from the request, and type 33 goes
		// to onLabel instead of onRange.
		switch (messageType) {
		case 64:
			// A failed request has no ids, so both are reported as zero.
			queueId = 0; messageId = 0;
			((Listener)listener).onIdPair(false, queueId, messageId, t);
			break;
		
		case 3:
			text = getString(t.getRequest(), (byte) 25);
			((Listener)listener).onName(false, text, t);			
			break;
			
		case 38:
			// The flag is true only when the first byte of header 19 is exactly 1, so a byte of 0
			// or 2 gives false.
			flag = t.getRequest().getHeader((byte) 19).getValue()[0] == 1;
			((Listener)listener).onFlag(false, flag, t);
			break;
		
		case 39:
			flag = t.getRequest().getHeader((byte) 19).getValue()[0] == 1;
			((Listener)listener).onEnabled(false, flag, t);
			break;
			
		case 4:
			text = getString(t.getRequest(), (byte) 11);
			((Listener)listener).onText(false, text, t);			
			break;
			
		case 33:
			text = getPayloadString(t);
			((Listener)listener).onLabel(text, t);
			break;
			
		case 37:
			// Type 37 nests a second message in the request body. Its header 10 picks the
			// callback: 1 for onToggle, 2 for onAltToggle, and any other key sends nothing.
			msg = CinUtils.decodeMessage(t.getRequest().getBody());
			int key =  (int) msg.getHeader((byte) 10).getLong();
			if (key == 1) {
				flag = msg.getHeader((byte) 18).getValue()[0] == 1;
				((Listener)listener).onToggle(false, flag, t);
			}
			else if (key == 2) {
				flag = msg.getHeader((byte) 18).getValue()[0] == 1;
				((Listener)listener).onAltToggle(false, flag, t);
			}
			break;
		}
	}

	@Override
	public void handleResponse(Transaction t, CinResponse p) {
		int messageType = getMessageType(t);
		boolean flag;
		long queueId, messageId;
		String text;
		CinMessage msg;
		
		switch (messageType) {
		case 64:
			// Only this case reads the reply itself, taking the queue id from header 18 and the
			// message id from header 22.
			queueId = getLong(p, (byte) 18);
			messageId = getLong(p, (byte) 22);
			((Listener)listener).onIdPair(true, queueId, messageId, t);
			break;
		
		case 3:
			text = getString(t.getRequest(), (byte) 25);
			((Listener)listener).onName(true, text, t);
			break;
			
		case 38:
			flag = t.getRequest().getHeader((byte) 19).getValue()[0] == 1;
			((Listener)listener).onFlag(true, flag, t);
			break;

		case 39:
			flag = t.getRequest().getHeader((byte) 19).getValue()[0] == 1;
			((Listener)listener).onEnabled(true, flag, t);
			break;
			
		case 4:
			text = getString(t.getRequest(), (byte) 11);
			((Listener)listener).onText(true, text, t);
			break;
			
		case 33:
			// Without header 6 on the request, the range is reported as start 0 and length 0. When
			// header 6 is present, header 12 must be present too.
			long start = 0, count = 0;
			if (t.getRequest().getHeader((byte) 6) != null) {
				start = t.getRequest().getHeader((byte) 6).getLong();
				count = t.getRequest().getHeader((byte) 12).getLong();
			}
			((Listener)listener).onRange(start, count);
			break;
			
		case 37:
			msg = CinUtils.decodeMessage(t.getRequest().getBody());
			int key =  (int) msg.getHeader((byte) 10).getLong();
			if (key == 1) {
				flag = msg.getHeader((byte) 18).getValue()[0] == 1;
				((Listener)listener).onToggle(true, flag, t);
			}
			else if (key == 2) {
				flag = msg.getHeader((byte) 18).getValue()[0] == 1;
				((Listener)listener).onAltToggle(true, flag, t);
			}
			break;
		}
	}

}
