package com.dalnetix.cintransaction.cinmessage;

/**
 * A response: its type is the status code (-128 is OK). One built for a request carries the
 * request's key, so the sender can match it.
 */
public class CinResponse extends CinMessage {
	public CinResponse(byte status) {
		super(status);
	}

	public CinResponse(CinPacket request, byte status) {
		super(status);
		if (request.keyParameter != null) addHeader(request.keyParameter);
	}

	public boolean hasFlag(byte status) { return isResponseCode(status); }
	public boolean isStatus(byte status) { return isResponseCode(status); }
	public boolean isStatusCode(byte status) { return isResponseCode(status); }

	/** The heartbeat header (-78) a server puts on a response that is not final yet */
	public long getLongValue() { return getHeader((byte) -78).getLong(); }

	public byte[] getContent() { return toBytes(); }
}
