/*
 * Adds request-named accessors over CinMessage, plus ways to replace the body list or the key
 * header.
 */
package com.dalnetix.cintransaction.cinmessage;

import java.util.List;

/**
 * A request as sent and received: its method is its category.
 */
public class CinPacket extends CinRequest {
	public CinPacket(byte method) {
		super(method);
	}

	public int getCategory() { return getType(); }
	public byte getMethod() { return getType(); }
	public boolean getFlag(byte id) { return getBool(id); }
	public boolean hasValue(byte id) { return containsHeader(id); }
	/**
	 * Clears the live body list and rawBody so that addBodies makes the first new body the
	 * shortcut.
	 */
	public void setBodies(List<BodyMessage> bodies) { getBodies().clear(); rawBody = null; addBodies(bodies); }
	public void setPayload(byte[] payload) { setBody(payload); }

	public void setKeyParameter(CinParameter key) {
		// CinParameter does not override equals, so this removes by identity; with no key set,
		// removing null finds nothing. Nulling keyParameter next lets addHeader record the new
		// header as the key.
		getHeaders().remove(keyParameter);
		keyParameter = null;
		addHeader(key);
	}
}
