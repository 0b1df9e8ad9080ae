package com.dalnetix.broker.handler;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;

public class ProtocolHandler extends BaseHandler {
	public interface ProtocolCallback extends BaseHandler.Callback {
		public long currentId();

		public void onRequestDetail(Transaction transaction, String label, int what, String about);

		public void onInt(int count);

		public void onIntText(int what, String text);

		public void onLevel(int level);

		public void onLevelLabel(int level, String label);

		public void onEmpty();

		public void onReset();

		public void onRecord(long within, long amount, String software, String axis, String source, String output,
							 String info, String extra, byte affix);

		public void onLong(long count);

		public void onSwitch(int mode, String text);

		public void onLongIntText(long count, int mode, String text);

		public void onFlags(boolean open, boolean lock, String info);

		public void onRequestTimed(Transaction transaction, String duration, String text, long time);

		public void onCounter(long time, boolean end, ArrayList<BodyMessage> bodies);

		public void onEnabled(boolean visible);

		public void onRequest(Transaction transaction);

		public void onRequestCode(Transaction transaction, int entry, String label);
	}

	/**
	 * Parameter 1 is filled from the listener's currentId only when it is absent, so a value set
	 * by the caller is kept. The listener must be set before sending.
	 */
	@Override
	public void sendRequest(CinPacket tr) {
		if (tr.getParameter((byte) 1) == null)
			tr.addParameter(new CinParameter((byte) 1, ((ProtocolCallback) listener).currentId()));
		super.sendRequest(tr);
	}

	@Override
	public void handleFailure(byte code, Transaction transaction) {
		// Failures and responses share type codes but go to different handlers. For example, type
		// 80 failure gives onInt, while a type 80 response gives onCounter.
		switch (getMessageType(transaction)) {
		case 1:
			handleUrl(transaction, transaction.getResponse());
			break;
		case 3:
			handleMessage(transaction, transaction.getResponse());
			break;
		case 4:
			handleSettings(transaction, transaction.getResponse());
			break;
		case 5:
			handleTransactionLabel(transaction, transaction.getResponse());
			break;
		case 6:
			handleCancel(transaction, transaction.getResponse());
			break;
		case 7:
			handleKind(transaction, transaction.getResponse());
			break;
		case 80:
			handleInt(transaction, transaction.getResponse());
			break;
		case 81:
			handleSwitch(transaction, transaction.getResponse());
			break;
		case 82:
			handleEnable(transaction, transaction.getResponse());
			break;
		}

	}

	@Override
	public void handleResponse(Transaction transaction, CinResponse response) {
		switch (getMessageType(transaction)) {
		case 1:
			handleRequest(transaction, response);
			break;
		case 3:
			handleTransaction(transaction, response);
			break;
		case 4:
			handleFlags(transaction, response);
			break;
		case 5:
			handleDone(transaction, response);
			break;
		case 6:
			handleClear(transaction, response);
			break;
		case 7:
			handleLong(transaction, response);
			break;
		case 80:
			handleUpdate(transaction, response);
			break;
		case 81:
			handleRecord(transaction, response);
			break;
		case 82:
			handleDisable(transaction, response);
			break;
		}
	}

	/**
	 * The three helpers accept a null message or a missing parameter and return null, the given
	 * default, or -1.
	 */
	String getParameterString(CinMessage tr, byte parameter) {
		String value = null;
		if (tr != null) {
			CinParameter ir = tr.getParameter(parameter);
			if (ir != null)
				value = ir.asString();
		}
		return value;
	}

	long getParameterLong(CinMessage tr, byte parameter, long defaultValue) {
		long value = defaultValue;
		if (tr != null) {
			CinParameter ir = tr.getParameter(parameter);
			if (ir != null)
				value = ir.asLong();
		}
		return value;
	}

	/**
	 * Only the first byte of the parameter is returned, as a signed byte. A stored 200 therefore
	 * reads as -56. A missing parameter also gives -1, which cannot be told apart from a stored
	 * byte of 0xFF.
	 */
	byte getParameterInt(CinMessage tr, byte parameter) {
		byte value = -1;
		if (tr != null) {
			CinParameter ir = tr.getParameter(parameter);
			if (ir != null)
				value = ir.asBytes()[0];
		}
		return value;
	}

	void handleTransaction(Transaction transaction, CinResponse response) {
		((ProtocolCallback) listener).onRequest(transaction);
	}

	void handleMessage(Transaction transaction, CinResponse response) {
		// what stays a byte and widens to int in the callback, so a negative byte stays negative.
		byte what = getParameterInt(response, (byte) 19);
		String about = getParameterString(response, (byte) 23);
		((ProtocolCallback) listener).onRequestCode(transaction, what, about);
	}

	void handleRequest(Transaction transaction, CinResponse response) {
		String label = getParameterString(response, (byte) 18);
		// time is -1 when parameter 22 is absent.
		long time = getParameterLong(response, (byte) 22, -1);

		// what comes from the request's parameter 25. label and time come from the response.
		String what = getParameterString(transaction.getRequest(), (byte) 25);
		((ProtocolCallback) listener).onRequestTimed(transaction, what, label, time);
	}

	void handleUrl(Transaction transaction, CinResponse response) {
		String about = getParameterString(response, (byte) 23);
		String what = getParameterString(transaction.getRequest(), (byte) 25);
		// entry is -1 when the response or parameter 19 is missing.
		int entry = getParameterInt(response, (byte) 19);
		((ProtocolCallback) listener).onRequestDetail(transaction, what, entry, about);
	}

	void handleKind(Transaction transaction, CinResponse response) {
		byte entry = getParameterInt(response, (byte) 19);
		((ProtocolCallback) listener).onLevelLabel(entry, "");
	}

	void handleUpdate(Transaction transaction, CinResponse response) {
		long time = getLong(response, (byte) 21);
		// end is true only when parameter 10 equals exactly 1.
		boolean to = getLong(response, (byte) 10) == 1L;
		((ProtocolCallback) listener).onCounter(time, to, response.getBodies());
	}

	/**
	 * A type-82 response reports enabled true; a type-82 failure reports false.
	 */
	void handleDisable(Transaction transaction, CinResponse response) {
		((ProtocolCallback) listener).onEnabled(true);
	}

	void handleEnable(Transaction transaction, CinResponse response) {
		((ProtocolCallback) listener).onEnabled(false);
	}

	void handleCancel(Transaction transaction, CinResponse response) {
		int entry = getParameterInt(response, (byte) 19);
		((ProtocolCallback) listener).onSwitch(entry, "");
	}

	void handleSwitch(Transaction transaction, CinResponse response) {
		int entry = getParameterInt(response, (byte) 19);
		// item defaults to 0 when parameter 1 is absent.
		long item = getParameterLong(response, (byte) 1, 0);
		((ProtocolCallback) listener).onLongIntText(item, entry, "");
	}

	void handleSettings(Transaction transaction, CinResponse response) {
		byte entry = getParameterInt(response, (byte) 19);
		((ProtocolCallback) listener).onLevel(entry);
	}

	void handleDone(Transaction transaction, CinResponse response) {
		((ProtocolCallback) listener).onEmpty();
	}

	void handleClear(Transaction transaction, CinResponse response) {
		((ProtocolCallback) listener).onReset();
	}

	void handleTransactionLabel(Transaction transaction, CinResponse response) {
		int entry = getParameterInt(response, (byte) 19);
		String about = getParameterString(response, (byte) 23);
		((ProtocolCallback) listener).onIntText(entry, about);
	}

	void handleLong(Transaction transaction, CinResponse response) {
		long item = getParameterLong(response, (byte) 22, 0);
		((ProtocolCallback) listener).onLong(item);
	}

	/**
	 * Parameters 65 to 70 of the decoded body fill the six strings in order. Without a body they
	 * all stay null. entry is narrowed back to a byte for the callback.
	 */
	void handleRecord(Transaction transaction, CinResponse response) {
		int entry = getParameterInt(response, (byte) 19);
		long item = getParameterLong(response, (byte) 21, 0);
		String program = null;
		String user = null;
		String group = null;
		String server = null;
		String port = null;
		String part = null;

		BodyMessage m1 = response.getBody();
		// id comes from response parameter 2 and defaults to 0.
		long id = getParameterLong(response, (byte) 2, 0);
		if (m1 != null) {
			CinMessage lm = CinUtils.decodeMessage(m1);
			program = getParameterString(lm, (byte) 65);
			user = getParameterString(lm, (byte) 66);
			group = getParameterString(lm, (byte) 67);
			server = getParameterString(lm, (byte) 68);
			port = getParameterString(lm, (byte) 69);
			part = getParameterString(lm, (byte) 70);
		}

		((ProtocolCallback) listener).onRecord(id, item, program, user, group, server, port, part, (byte) entry);
	}

	void handleFlags(Transaction transaction, CinResponse response) {
		// Each flag is true only when its first byte is exactly 1. A missing parameter gives -1
		// and reads as false.
		byte to = getParameterInt(response, (byte) 10);
		byte lock = getParameterInt(response, (byte) 22);
		String entry = getParameterString(response, (byte) 23);
		((ProtocolCallback) listener).onFlags(to == 1, lock == 1, entry);
	}

	void handleInt(Transaction transaction, CinResponse response) {
		// count is the signed first byte of parameter 19, or -1 when it is missing.
		byte count = getParameterInt(response, (byte) 19);
		((ProtocolCallback) listener).onInt(count);
	}
}
