package com.dalnetix.cintransaction.cinmessage;

/**
 * Bytes that are not a CIN message: a length that runs past the end of its message.
 */
public class CinParseException extends IllegalArgumentException {
	public CinParseException(String message) {
		super(message);
	}
}
