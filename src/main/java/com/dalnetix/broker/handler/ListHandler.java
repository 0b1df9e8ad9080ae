/*
 * Builds method-26 list requests and the entries they carry, and routes each outcome to a
 * ListListener by the transaction's message type. Batch outcomes come back with the request's
 * header 10 read as a flag. Item outcomes are rebuilt from headers 22 and 18 of the request and
 * header 19 of the response. A type-7 failure with status -79 is still delivered as a result,
 * marked locked.
 */
package com.dalnetix.broker.handler;

import java.util.ArrayList;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;

/**
 * Handler for list requests: batch updates, item fetches and element reads.
 */
public class ListHandler extends BaseHandler {

	//=====================================================================
	// Outgoing packet builders
	//=====================================================================

	public static CinPacket buildBatchRequest(boolean renameNodesIfNecessary,
	                                          ArrayList<BodyMessage> updateList) {
		CinPacket req = newRequest((byte) 26, 5L);
		// Header 10 is written only when renaming is requested; handleResponse later reads it back
		// as the renaming flag.
		if (renameNodesIfNecessary)
			putLong(req, (byte) 10, 1L);
		req.addBodies(updateList);
		return req;
	}

	public static CinPacket buildItemRequest(int startIndex, long nsId) {
		CinPacket req = newRequest((byte) 26, 7L);
		// The namespace id goes in header 22 and the start index in header 18. deliverResult reads
		// them back as deviceIdentity and posInNs.
		putLong(req, (byte) 22, nsId);
		putLong(req, (byte) 18, startIndex);
		return req;
	}

	//=====================================================================
	// Body construction helpers
	//=====================================================================

	public BodyMessage buildEntry(byte[] nsKey, byte[] data) {
		// Unlike the type-2 entries elsewhere, this inner message is type 26, with the key in
		// header 1 and the data as its raw body.
		CinMessage msg = new CinMessage((byte) 26);
		putBytes(msg, (byte) 1, nsKey);
		msg.setBody(data);
		return new BodyMessage(msg.toBytes());
	}

	//=====================================================================
	// BaseHandler overrides
	//=====================================================================

	@Override
	public void handleResponse(Transaction t, CinResponse response) {
		ListListener l = (ListListener) listener;
		switch (getMessageType(t)) {
		case 5:
			// Reads header 10 from the request as a flag, so a batch built with
			// renameNodesIfNecessary set reports true here.
			boolean wasRenaming = t.getRequest().getFlag((byte) 10);
			l.onFlagged(wasRenaming, response);
			break;
		case 6:
			l.onItems(response);
			break;
		case 7:
			deliverResult(false, t, response);
			break;
		default:
			break;
		}
	}

	@Override
	public void handleFailure(byte code, Transaction t) {
		switch (getMessageType(t)) {
		case 5:
			((ListListener) listener).onFlagFailed(t);
			break;
		case 6:
			((ListListener) listener).onItemsFailed(t);
			break;
		case 7:
			// Status -79 is the one failure turned into a result, with isLocked true. A null
			// response or any other status goes to onFailure.
			if (t.getResponse() != null && t.getResponse().isStatus((byte) -79)) {
				deliverResult(true, t, t.getResponse());
			} else
				((ListListener) listener).onFailure(t);
			break;
		default:
			break;
		}
	}

	private void deliverResult(boolean isLocked, Transaction t,
	                           CinResponse response) {
		// Traced through buildItemRequest(40, 9): deviceIdentity is 9 and posInNs is 40. The count
		// comes from the response's header 19, narrowed to int.
		long deviceIdentity = getLong(t.getRequest(), (byte) 22);
		int posInNs = (int) getLong(t.getRequest(), (byte) 18);
		int count = (int) getLong(response, (byte) 19);
		((ListListener) listener).onResultList(isLocked, posInNs,
				deviceIdentity, response.getBodies(), count);
	}

	//=====================================================================
	// Listener surface
	//=====================================================================

	public interface ListListener extends Callback {
		void onFlagged(boolean renamingResult, CinResponse response);
		void onFlagFailed(Transaction t);
		void onItems(CinResponse response);
		void onItemsFailed(Transaction t);
		void onResultList(boolean onlyScreenLock, int posInNs,
		                  long deviceIdentity, ArrayList<BodyMessage> result, int stackSize);
		void onFailure(Transaction t);
	}
}
