/*
 * Builds method-16 requests and turns each outcome into a RouterListener callback chosen by the
 * transaction's message type. Both handlers first read the request's header 2 as the id passed to
 * most callbacks. Many results are read back from the request rather than the response, such as
 * the id lists in header 22, the name in header 23, the size in header 7 and the body's header 1.
 * On failure the same types map to failure callbacks, mostly with the payload text. Type 7 uses
 * one callback for both outcomes, with null data on failure, and type 8 is distinguished by its
 * boolean flag.
 */
package com.dalnetix.broker.handler;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.ArrayList;
import java.util.List;

public class MessageRouter extends BaseHandler {

	// =====================================================================
	// Outgoing packet builders
	// =====================================================================

	public static CinPacket buildRequest(long roomId, long requestType) {
		// The room id goes in header 2, which both handlers read back as jid, and the request type
		// goes in header 21.
		CinPacket req = newRequest((byte) 16, 4L);
		putLong(req, (byte) 2, roomId);
		putLong(req, (byte) 21, requestType);
		return req;
	}

	// =====================================================================
	// Response dispatch
	// =====================================================================

	@Override
	public void handleResponse(Transaction t, CinResponse response) {
		final RouterListener l = (RouterListener) listener;
		long jid = getLong(t.getRequest(), (byte) 2);
		switch (getMessageType(t)) {

		case 0:
			long objId = getLong(response, (byte) 18);
			int objType = (int) getLong(response, (byte) 19);
			long genTime = getLong(response, (byte) 21);
			String email = getString(t.getRequest(), (byte) 23);
			List<Long> lids = new ArrayList<Long>();
			// The id list comes from the request's header 22 values, in header order, not from the
			// response.
			for (CinParameter p : t.getRequest().getHeaders((byte) 22)) {
				lids.add(p.getLongValue());
			}
			l.onRoomCreated(objId, objType, email, genTime, lids);
			break;

		case 1:
			long gtime_ = getLong(response, (byte) 21);
			l.onNameChanged(jid, t.getRequest().getHeader((byte) 23).getStringValue(), gtime_);
			break;

		case 2:
			List<Long> ids_ = new ArrayList<Long>();
			boolean gotParam = false;
			// gotParam records whether any header 22 exists, because an empty loop alone cannot
			// tell the fallback below to run.
			for (CinParameter p : t.getRequest().getHeaders((byte) 22)) {
				gotParam = true;
				ids_.add(p.getLongValue());
			}
			// Without id headers, the ids are read from the request's bodies.
			if (!gotParam) {
				for (BodyMessage bm : t.getRequest().getBodies()) {
					if (bm == null) continue;
					CinMessage m = CinUtils.decodeMessage(bm);
					if (m == null) continue;
					// Each decodable body contributes the value of its header 1; null bodies and
					// bodies that fail to decode are skipped.
					ids_.add(m.getHeader((byte) 1).getLongValue());
				}
			}
			l.onIdsReceived(ids_, jid);
			break;

		case 3:
			// A request body marks a data transfer: its decoded header 1 is reported as the file
			// id. Without a body the outcome is a plain onAck.
			if (t.getRequest().getBody() != null) {
				l.onDataReceived(t, jid, getLong(CinUtils.decodeMessage(t.getRequest().getBody()), (byte) 1));
			}
			else {
				l.onAck(jid);
			}
			break;
		
		case 4:
			// Nothing is reported when the response has no body. Otherwise each response body must
			// decode and carry header 1, since the loop below has no null checks.
			if (t.getResponse().getBody() != null) {
				String email_n = getString(response, (byte) 23);
				int type_n = (int) getLong(response, (byte) 19);
				long gtime_n = getLong(response, (byte) 22);
				long id_n = getLong(response, (byte) 21);
				int position_n = (int) getLong(response, (byte) 10);
				List<Long> ids_n = new ArrayList<Long>();
				for (BodyMessage bm : response.getBodies()) {
					ids_n.add(CinUtils.decodeMessage(bm).getHeader((byte) 1).getLongValue());
				}
				l.onRoomUpdated(jid, email_n, type_n, gtime_n, position_n, id_n, ids_n);
			}
			break;
			
		case 5:
			List<Long> pids = new ArrayList<Long>();
			// Unlike the other id lists, these ids are taken from the response's header 22 values.
			for(CinParameter p : response.getHeaders((byte) 22)) {
				pids.add(p.getLongValue());
			}
			l.onListReceived(pids);
			break;
			
		case 6:
			// The new size is read from the request's header 7 and narrowed to int.
			l.onSizeChanged(jid, (int)t.getRequest().getHeader((byte) 7).getLongValue());
			break;
			
		case 7:
			// The whole response is serialized and passed on. On failure the same callback
			// receives null data instead.
			l.onBytesReceived(t, jid, response.toBytes());
			break;

		case 8:
			// A success reports flag true with a null reason, matching onSignalReceived's
			// contract.
			l.onSignalReceived(true, jid, null, t);
			break;

		default:
			break;
		}
	}

	@Override
	public void handleFailure(byte code, Transaction t) {
		final RouterListener l = (RouterListener) listener;
		long jid = getLong(t.getRequest(), (byte) 2);
		switch (getMessageType(t)) {
		case 0:
			l.onLookupFailed(getPayloadString(t), t);
			break;
		case 1:
			l.onJoinFailed(jid, getPayloadString(t), t);
			break;
		case 2:
			l.onLeaveFailed(jid, getPayloadString(t), t);
			break;
		case 3:
			if (t.getRequest().getBody() != null) {
				// As on success, a request body selects the file path and its decoded header 1
				// supplies the file id; without a body the failure is reported as onRemoveFailed.
				l.onFileFailed(t, jid, getLong(CinUtils.decodeMessage(t.getRequest().getBody()), (byte) 1));
			}
			else {
				l.onRemoveFailed(jid, getPayloadString(t), t);
			}
			break;
		case 4:
			l.onUpdateFailed(jid, getPayloadString(t), t);
			break;
		case 5:
			l.onErrorReply(t);
			break;
		case 6:
			l.onSizeFailed(jid);
			break;
		case 7:
			l.onBytesReceived(t, jid, null);
			break;
		case 8:
			// The failure reason is the payload text, sent with flag false.
			l.onSignalReceived(false, jid, getPayloadString(t), t);
			break;
		default:
			break;
		}
	}

	// =====================================================================
	// Listener surface
	// =====================================================================

	public interface RouterListener extends Callback {

		void onAck(long id);

		void onSizeChanged(long id, int newSize);
		void onSizeFailed(long id);

		void onRemoveFailed(long id, String error, Transaction t);
		void onFileFailed(Transaction t, long id, long fileId);
		
		void onBytesReceived(Transaction t, long jid, byte[] data);
		
		void onDataReceived(Transaction t, long jid, long fileId);
		
		void onRoomCreated(long id, int type, String email, long name, List<Long> parameters);
		
		void onRoomUpdated(long id, String email, int type, long name, int size, long rev,
				List<Long> members);
		
		void onIdsReceived(List<Long> ids, long id);
		
		void onListReceived(List<Long> pids);
		
		void onJoinFailed(long id, String error, Transaction t);
		
		void onLeaveFailed(long id, String error, Transaction t);

		void onNameChanged(long id, String name, long rev);

		void onUpdateFailed(long id, String error, Transaction t);
	
		void onLookupFailed(String email, Transaction t);

		void onErrorReply(Transaction t);

		/**
		 * {@code flag} is true on success; {@code reason} carries the failure
		 * text, otherwise null.
		 */
		void onSignalReceived(boolean flag, long id, String reason, Transaction t);
	}
}
