package com.dalnetix.cintransaction.cinmessage;

/**
 * A message whose type is a method.
 */
public class CinRequest extends CinMessage {
	public CinRequest(byte method) {
		super(method);
	}
}
