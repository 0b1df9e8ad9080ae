/*
 * Builds file-transfer packets and the body entries they carry, and turns the outcome of each sent
 * request into a FileListener callback. Each entry builder fills a type-2 CinMessage with numbered
 * headers and wraps its serialized bytes in a BodyMessage. Those bodies are attached to request
 * packets of method 2, 17 or 4. The response or failure is dispatched on the request's method,
 * reading values back from the request's own headers and from the text attached by sendWithText.
 */
package com.dalnetix.broker.handler;

import java.util.ArrayList;
import java.util.List;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.message.MessageStatus;

/**
 * Handler for file requests and the body entries they carry.
 */
public class FileHandler extends BaseHandler {

	//=====================================================================
	// Body construction helpers
	//=====================================================================

	public static BodyMessage wrapString(String value) {
		return new BodyMessage(value);
	}

	/**
	 * Writes the doc id, path and etag under headers 1, 2 and 3 by adding CinParameter objects
	 * directly rather than through the put helpers.
	 */
	public static BodyMessage buildNamedRecord(long docId, String etag, String path) {
		CinMessage msg = new CinMessage((byte) 2);
		msg.addHeader(new CinParameter((byte) 1, docId));
		msg.addHeader(new CinParameter((byte) 2, path));
		msg.addHeader(new CinParameter((byte) 3, etag));
		return new BodyMessage(msg.toBytes());
	}

	public static BodyMessage buildStatEntry(String path, int docId, int modMs,
	                                         int fileLength) {
		CinMessage msg = new CinMessage((byte) 2);
		putString(msg, (byte) 1, path);
		putLong(msg, (byte) 2, docId);
		// Header 3 is always the constant 1. The int arguments are widened to long for headers 2,
		// 4 and 5.
		putLong(msg, (byte) 3, 1L);
		putLong(msg, (byte) 4, modMs);
		putLong(msg, (byte) 5, fileLength);
		return new BodyMessage(msg.toBytes());
	}

	public static BodyMessage buildDetailEntry(long docId, long parentId,
	                                            String etag, int modMs, String path) {
		CinMessage msg = new CinMessage((byte) 2);
		// Here the doc id goes under header 2 and the parent id under header 1, whereas
		// buildNamedRecord puts the doc id under header 1.
		putLong(msg, (byte) 2, docId);
		putLong(msg, (byte) 1, parentId);
		putString(msg, (byte) 3, etag);
		putLong(msg, (byte) 4, modMs);
		putString(msg, (byte) 5, path);
		return new BodyMessage(msg.toBytes());
	}

	public static BodyMessage buildSourceEntry(String etag, int modMs, String jsonData,
	                                           String text, int convId) {
		CinMessage msg = new CinMessage((byte) 2);
		putString(msg, (byte) 1, etag);
		putLong(msg, (byte) 2, modMs);
		putString(msg, (byte) 3, jsonData);
		putString(msg, (byte) 4, text);
		putLong(msg, (byte) 5, convId);
		return new BodyMessage(msg.toBytes());
	}

	public static BodyMessage buildFullEntry(String oldPath,
	                                          String oldEtag, int oldMs, int oldLen,
	                                          int oldConvId, String newEtag, int newMs) {
		CinMessage msg = new CinMessage((byte) 2);
		putString(msg, (byte) 1, oldPath);
		putString(msg, (byte) 2, oldEtag);
		putLong(msg, (byte) 3, oldMs);
		putLong(msg, (byte) 4, oldLen);
		putLong(msg, (byte) 5, oldConvId);
		putString(msg, (byte) 6, newEtag);
		putLong(msg, (byte) 7, newMs);
		return new BodyMessage(msg.toBytes());
	}

	public static BodyMessage buildOptionalEntry(String newPath,
	                                              int docId, String oldEtag, String text, int oldConvId,
	                                              String newEtag, int newMs) {
		CinMessage msg = new CinMessage((byte) 2);
		putString(msg, (byte) 1, newPath);
		putLong(msg, (byte) 2, docId);
		// A null or empty oldEtag leaves header 3 out entirely instead of writing an empty string.
		if (!CinUtils.isNullOrEmpty(oldEtag))
			putString(msg, (byte) 3, oldEtag);
		putString(msg, (byte) 4, text);
		putLong(msg, (byte) 5, oldConvId);
		// Headers 6 and 7 are written together or not at all: with newEtag "" and newMs 500,
		// neither header appears, so newMs is dropped.
		if (!CinUtils.isNullOrEmpty(newEtag)) {
			putString(msg, (byte) 6, newEtag);
			putLong(msg, (byte) 7, newMs);
		}
		return new BodyMessage(msg.toBytes());
	}

	public static BodyMessage buildSimpleEntry(String path, int forwardIndex,
	                                            String etag) {
		CinMessage msg = new CinMessage((byte) 2);
		putString(msg, (byte) 1, path);
		putLong(msg, (byte) 2, forwardIndex);
		putString(msg, (byte) 3, etag);
		return new BodyMessage(msg.toBytes());
	}

	//=====================================================================
	// Outgoing packet builders
	//=====================================================================

	public static CinPacket buildFileRequest(long docId, String remoteEndpoint,
	                                          byte requestMode, String receiverIdentity,
	                                          ArrayList<BodyMessage> fileIds) {
		// Header 11 is written only for a non-null endpoint. When it is present, handleResponse
		// and handleFailure take the not-found branch instead of reporting a file.
		CinPacket req = newRequest((byte) 2, 1L);
		if (remoteEndpoint != null)
			putString(req, (byte) 11, remoteEndpoint);
		putLong(req, (byte) 2, docId);
		// The hex identity is stored as raw bytes in header 5. The handlers read it back with
		// getHexValue and report it as sessionKey.
		putBytes(req, (byte) 5, CinUtils.fromHex(receiverIdentity));
		long value = MessageStatus.pack(false, false, false, false);
		// Header 19 is added only when the packed status is nonzero.
		if (value != 0)
			putLong(req, (byte) 19, value);
		// A mode of 127 omits header 10. Any other value is stored, and a value of 8 makes
		// handleResponse also report a range.
		if (requestMode != 127)
			putLong(req, (byte) 10, requestMode);
		req.addBodies(fileIds);
		return req;
	}

	public static CinPacket buildUploadRequest(long docId, byte requestMode,
	                                          String senderIdentity, ArrayList<BodyMessage> fileIds) {
		// The packet is created directly as method 17 and this builder never writes header 11, so
		// its outcome goes to the file branch of the handlers.
		CinPacket req = new CinPacket((byte) 17);
		putLong(req, (byte) 2, docId);
		putBytes(req, (byte) 5, CinUtils.fromHex(senderIdentity));
		long value = MessageStatus.pack(false, false, false, false);
		if (value != 0)
			putLong(req, (byte) 19, value);
		if (requestMode != 127)
			putLong(req, (byte) 10, requestMode);
		req.addBodies(fileIds);
		return req;
	}

	public static CinPacket buildBulkRequest(long docId, List<Long> flowIds,
	                                         List<String> remoteEndpoints, byte requestMode,
	                                         String sessionId, ArrayList<BodyMessage> fileIds) {
		CinPacket req = newRequest((byte) 2, 1L);
		putLong(req, (byte) 2, docId);
		if (remoteEndpoints != null) {
			// One header 11 is written per endpoint, in list order. A single endpoint is enough to
			// send the outcome to onNotFound or onNotFoundFailed. A null list adds none.
			for (String f : remoteEndpoints)
				putString(req, (byte) 11, f);
		}
		if (flowIds != null) {
			// One header 22 is written per flow id, in list order. A null list adds none.
			for (Long f : flowIds)
				putLong(req, (byte) 22, f.longValue());
		}
		putBytes(req, (byte) 5, CinUtils.fromHex(sessionId));
		// Unlike the two other builders, the third flag passed to pack is true here.
		long value = MessageStatus.pack(false, false, true, false);
		if (value != 0)
			putLong(req, (byte) 19, value);
		if (requestMode != 127)
			putLong(req, (byte) 10, requestMode);
		req.addBodies(fileIds);
		return req;
	}

	/**
	 * Builds the packet that reports {@code chunkIdx} for document
	 * {@code docId}.
	 *
	 * @param docId         document id the data belongs to
	 * @param chunkIdx      chunk index just committed
	 * @return the prepared packet
	 */
	public static CinPacket buildAckRequest(long docId, long chunkIdx) {
		// Method 4 routes the outcome to the size callbacks. The chunkIdx stored in header 22 is
		// the value they later report as total.
		CinPacket req = new CinPacket((byte) 4);
		putLong(req, (byte) 2, docId);
		putLong(req, (byte) 22, chunkIdx);
		return req;
	}

	//=====================================================================
	// Custom (text-bearing) send path
	//=====================================================================

	/**
	 * Sends {@code packet} with {@code text} attached to its transaction, so
	 * {@link #handleResponse} can recover it. Packets of method 12 are sent
	 * without this handler.
	 */
	public void sendWithText(CinPacket packet, String text) {
		// Method-12 packets get a null handler, so their outcomes never reach handleResponse or
		// handleFailure here. The text is attached before send() so it is already present when the
		// outcome arrives.
		Transaction t = client.sendCommand(
				packet,
				packet.isMethod((byte) 12) ? null : this);
		t.setAttachment(text);
		t.send();
	}

	//=====================================================================
	// BaseHandler overrides
	//=====================================================================

	@Override
	public void handleResponse(Transaction t, CinResponse response) {
		// Dispatches on the request's method. The listener must implement FileListener, otherwise
		// the casts below throw ClassCastException.
		switch (t.getRequest().getMethod()) {
		case 2:
		case 17:
			if (t.getRequest().containsHeader((byte) 11)) {
				((FileListener) listener).onNotFound();
			} else {
				// Reads the mode the builder wrote to header 10 of the request, not anything from
				// the response.
				long recordSize = getLong(t.getRequest(), (byte) 10);
				String sessionKey = t.getRequest().getHeader((byte) 5).getHexValue();
				// Holds the text that sendWithText attached, cast back to String as the file path.
				String path = (String) t.getAttachment();
				// Unlike the other response reads, this goes through getHeader directly, so the
				// response is expected to carry header 6.
				long cacheSize = response.getHeader((byte) 6).getLongValue();
				long nodeId = getLong(response, (byte) 21);
				((FileListener) listener).onFileReceived(path,
				                                        sessionKey, cacheSize, nodeId);
				// For example, buildFileRequest with requestMode 8 yields onFileReceived and then
				// onRangeReceived, using response headers 18 and 22.
				if (recordSize == 8L) {
					long rangeStart = getLong(response, (byte) 18);
					long rangeEnd = getLong(response, (byte) 22);
					((FileListener) listener).onRangeReceived(rangeStart,
					                                          rangeEnd);
				}
			}
			break;
		case 4:
			// The total comes from the request, so buildAckRequest(7, 3) produces
			// onSizeReceived(3) whatever the response holds.
			long total = t.getRequest().getHeader((byte) 22).getLongValue();
			((FileListener) listener).onSizeReceived(total);
			break;
		default:
			break;
		}
	}

	@Override
	public void handleFailure(byte code, Transaction t) {
		switch (t.getRequest().getMethod()) {
		case 2:
		case 17:
			if (t.getRequest().containsHeader((byte) 11)) {
				((FileListener) listener).onNotFoundFailed();
			} else {
				String sessionKey = t.getRequest().getHeader((byte) 5).getHexValue();
				String path = (String) t.getAttachment();
				// The failure text is taken from the transaction's payload and passed on together
				// with the transaction itself.
				String exception = getPayloadString(t);
				((FileListener) listener).onFileError(path,
				                                     sessionKey, exception, t);
			}
			break;
		case 4:
			// As on success, the value reported is the request's chunk index from header 22.
			long total = t.getRequest().getHeader((byte) 22).getLongValue();
			((FileListener) listener).onSizeError(total);
			break;
		default:
			break;
		}
	}

	//=====================================================================
	// Listener surface
	//=====================================================================

	public interface FileListener extends Callback {
		void onNotFound();
		void onSizeReceived(long total);
		void onRangeReceived(long rangeStart, long rangeEnd);
		void onFileReceived(String path, String sessionKey,
		               long cacheSize, long nodeId);
		void onFileError(String path, String sessionKey,
		                String exception, Transaction t);
		void onNotFoundFailed();
		void onSizeError(long total);
	}
}
