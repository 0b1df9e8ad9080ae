/*
 * Runs a two-step logon. sendChallenge sends a method-7 request carrying the record's offset and
 * width. Its response stores header 18 as the nonce and immediately calls sendLogon, which sends
 * the record's fields plus a 32-byte digest computed from the offset, path, nonce and url.
 * setCredentials must run before sendChallenge, since both senders read record. Failures of either
 * step are mapped by response status to onWarning, onKeyValue or onConnected on the session
 * listener.
 */
package com.dalnetix.broker.handler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.message.Record;

/**
 * Handler that performs the logon handshake: {@link #sendChallenge()} asks
 * for a nonce, and its response triggers the logon request.
 */
public class LogonHandler extends BaseHandler {

	//=====================================================================
	// Instance state
	//=====================================================================
	
	private Record record;
	/**
	 * Set only when the challenge response arrives, and consumed by computeDigest during the logon
	 * that follows at once.
	 */
	private byte[] nonce;

	//=====================================================================
	// API
	//=====================================================================
	public void setCredentials(Record record) {
		this.record = record;
	}
	
	public void sendChallenge() {
		System.out.print("zt11challenge--1");

		CinPacket req = newRequest((byte) 7, 1L);
		// The offset goes in header 1 here. The same offset is mixed into the logon digest.
		putLong(req, (byte) 1, record.getOffset());

		putLong(req, (byte) 26, record.getWidth());

		sendRequest(req);
	}

	private void sendLogon() {
		System.out.print("zt11logon--1");
		CinPacket req = newRequest((byte) 7, 2L);

		putLong(req, (byte) 26, record.getWidth());

		putString(req, (byte) 23, record.getMimeType());		

		putLong(req, (byte) 10, record.getHeight());

		putString(req, (byte) 21, record.getEtag());

		putLong(req, (byte) 19, record.getLastModified());

		putString(req, (byte) 20, record.getToken());

		// Header 8 receives the 32-byte digest, or null if MD5 is not available.
		putBytes(req, (byte) 8,
		         computeDigest());

		sendRequest(req);
	}

	private byte[] computeDigest() {
		MessageDigest m = null;
		try {
			// MD5 is requested from the standard provider, and its absence makes the method return
			// null instead of a digest.
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		// The token bytes, decoded path and nonce together must fit in 64 bytes, or put throws
		// BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(64);
		// the id's significant bytes, least significant first
		byte[] token = new byte[ 8 - (Long.numberOfLeadingZeros(record.getOffset()) / 8)];
		for(int i = 0; i < token.length; i++) {
			token[i] = (byte)(record.getOffset() >>> (i * 8));
		}
		
		buf.put(token);
		buf.put(CinUtils.fromHex(record.getPath()));
		buf.put(nonce);
		
		// Copies only the bytes written so far, so the first digest covers exactly token, path and
		// nonce and not the unused tail of the buffer.
		byte[] arr = new byte[buf.position()];
		((Buffer) buf).flip();
		buf.get(arr, 0, arr.length);

		byte[] digest2 = m.digest(arr);
		// The result is two 16-byte MD5 digests back to back: first over token, path and nonce,
		// then over the decoded url alone.
		buf = ByteBuffer.allocate(32);
		buf.put(digest2);
		buf.put(m.digest(CinUtils.fromHex(record.getUrl())));

		return buf.array();
	}
	//=====================================================================
	// BaseHandler overrides
	//=====================================================================

	@SuppressWarnings("unused")
	@Override
	public void handleResponse(Transaction t, CinResponse response) {
		
		switch (getMessageType(t)) {
		case 1:
			// The nonce must be stored before sendLogon, because the digest built there reads it.
			nonce = getBytes(response, (byte) 18);
			System.out.print("zt11onResponseOk----challenge--1");
			sendLogon();
			break;
		case 2:
			long time = getLong(response, (byte) 11);
			int positionInQueue = (int) getLong(response, (byte) 12);
			byte[] ip = getBytes(response, (byte) 9);
			// Defaults apply when the decoded body lacks a header: position stays -1 and the other
			// three values stay 0.
			long position = -1;
			long height = 0;
			long fileLength = 0;
			long params = 0;
			CinMessage record = CinUtils.decodeMessage(response.getBody());
			// Only headers 8, 9, 10 and 11 of the decoded body are kept. They feed position,
			// params, height and fileLength.
			for(CinParameter param : record.getAllHeaders()) {
				 switch(param.getType()) {
				case 5:
				    param.getLongValue();
				    break;
				case 6:
					param.getLongValue();
				    break;
				case 7:
					param.getLongValue();
					break;
				case 8:
					position = param.getLongValue();
					break;
				case 9:
					params = param.getLongValue();
					break;
				case 10:
				    height = param.getLongValue();
				    break;
				case 11:
				    fileLength = param.getLongValue();
				    break;
				case 13:
					param.getLongValue();
					break;
				case 15:
					param.getLongValue();
					break;
				default:
					break;
				 }
			}
			
			// The values go to onFileData first and then to onGroupMemberUpdate.
			client.getSessionListener().onFileData(positionInQueue, ip, height, fileLength, position);
			client.getSessionListener().onGroupMemberUpdate(position, params, height, fileLength);
			
			break;
		default:
			break;
		}
	}

	@Override
	public void handleFailure(byte code, Transaction t) {
		String msg = null;
		
		// Only method-7 transactions are handled; failures of any other method are ignored.
		if (t.getRequest().isMethod((byte) 7)) {
			switch (getMessageType(t)) {
			case 1:
				System.out.print("zt11onResponseNotOk----challenge--1");
				// A failed challenge goes straight to onConnected, and no logon is sent.
				client.getSessionListener().onConnected();
				break;
			case 2:
				System.out.print("zt11onResponseNotOk----logon--1");
				// Statuses -124 and -127 become a warning carrying the payload text.
				if (t.getResponse() != null &&
						(t.getResponse().isStatus((byte) -124) ||
						t.getResponse().isStatus((byte) -127))) {
					System.out.print("zt11onResponseNotOk----logon--2");
					client.getSessionListener().onWarning(getPayloadString(t));
				}
				else if (t.getResponse() != null &&
						t.getResponse().isStatus((byte) -123)) {
					// Status -123 takes the text of the second response body, at index 1, so that
					// response must carry at least two bodies.
					msg = ((BodyMessage) t.getResponse().getBodies().get(1)).getText();
					System.out.print("zt11onResponseNotOk----logon--3");
					client.getSessionListener().onKeyValue(getPayloadString(t), msg);
				}
				else {
					System.out.print("zt11onResponseNotOk----logon--4");
					// A null response or any other status ends in onConnected, the same as a
					// failed challenge.
					client.getSessionListener().onConnected();
				}
				break;
			default:
				break;
			}
		}
	}
}
