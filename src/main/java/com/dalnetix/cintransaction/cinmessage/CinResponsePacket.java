package com.dalnetix.cintransaction.cinmessage;

/**
 * A response as received from the socket.
 */
public class CinResponsePacket extends CinResponse {
	public CinResponsePacket(byte status) {
		super(status);
	}

	public String getTransactionKey() { return getKey(); }
}
