package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;

public class ListEntryHandler extends BaseHandler {
	public static CinPacket createListMessage(ArrayList<BodyMessage> messages, String address) {
		CinPacket tr = newRequest((byte) 1, 7L);
		tr.setBodies(messages);
		return tr;
	}

	/**
	 * The name goes in parameter 1 and meta in parameter 2 of an inner message, which is wrapped
	 * as a body.
	 */
	public static BodyMessage createEntry(String name, String meta) {
		CinMessage m = new CinMessage((byte) 1);
		putString(m, (byte) 1, name);
		putString(m, (byte) 2, meta);
		return new BodyMessage(m.toBytes());
	}

	public static String readName(CinMessage message) {
		// Parameter 1 is dereferenced directly, so the message must carry it.
		return message.getParameter((byte) 1).asString();
	}

	public static long readCount(CinMessage message) {
		return message.getParameter((byte) 2).asLong();
	}

	/**
	 * Size defaults to 1 when parameter 3 is absent. A present value is narrowed from long to int.
	 */
	public static int readSize(CinMessage message) {
		return !message.hasParameter((byte) 3) ? 1
				: (int) message.getParameter((byte) 3).asLong();
	}

	public interface ListEntryCallback extends BaseHandler.Callback {
		public void onRequest(Transaction transaction);

		public void onRequestList(Transaction request, ArrayList<BodyMessage> messages);
	}

	/**
	 * Every response goes to onRequestList with its bodies, whatever the request type.
	 */
	@Override
	public void handleResponse(Transaction transaction, CinResponse response) {
		((ListEntryCallback) listener).onRequestList(transaction, response.getBodies());
	}

	/**
	 * Every failure goes to onRequest, with no check of code or type.
	 */
	@Override
	public void handleFailure(byte code, Transaction transaction) {
		((ListEntryCallback) listener).onRequest(transaction);
	}
}
