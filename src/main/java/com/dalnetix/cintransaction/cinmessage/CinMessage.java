/*
 * Holds one message's type, headers and bodies in the order they were added, and turns them into
 * wire bytes. addHeader and addBody also fill public shortcut fields with the first field seen of
 * each kind, which getKey and the subclasses read. Many methods are aliases over a few lookups,
 * which scan the header list and return the first match. toBytes totals the field lengths first,
 * so the buffer is sized exactly before anything is written.
 */
package com.dalnetix.cintransaction.cinmessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A CIN message: a type byte (a request's method, or a response's status code, which is
 * negative), headers in the order added, then bodies. On the wire: the type, the length of what
 * follows (4 bytes), then each header and body as id, length (2 bytes) and value; bodies have id -1.
 */
public class CinMessage {
	private final byte type;
	private final ArrayList<CinParameter> headers = new ArrayList<CinParameter>();
	private final ArrayList<BodyMessage> bodies = new ArrayList<BodyMessage>();

	/** The first header, and the first of ids 1, 2, 3, 4 and 13 */
	public CinParameter header, from, to, callId, keyParameter, event, opcode, typeParam, lengthHeader;
	/** The first body */
	public BodyMessage rawBody;

	public CinMessage(byte type) {
		this.type = type;
	}

	public byte getType() { return type; }
	public boolean isMethod(byte method) { return type == method; }
	public boolean isResponseCode(byte code) { return type == code; }

	public boolean isType(CinMessageType kind) {
		// Negative types are responses: -128 gives CinResponse, while 0 or above gives CinRequest.
		return kind == (type < 0 ? CinMessageType.CinResponse : CinMessageType.CinRequest);
	}

	/**
	 * These are plain casts, so calling the one that does not match the message's runtime class
	 * throws ClassCastException.
	 */
	public CinPacket toRequest() { return (CinPacket) this; }
	public CinResponsePacket toResponse() { return (CinResponsePacket) this; }

	public void addHeader(CinParameter header) {
		headers.add(header);
		if (this.header == null) this.header = header;
		switch (header.getType()) {
		case 1: if (from == null) from = header; break;
		case 2: if (to == null) to = header; break;
		case 3: if (callId == null) callId = header; break;
		case 4: if (keyParameter == null) keyParameter = header; break;
		// Id 13 puts the same header in all four fields, and only the first such header does so.
		case 13: if (event == null) event = opcode = typeParam = lengthHeader = header; break;
		}
	}
	public void addParameter(CinParameter header) { addHeader(header); }

	public CinParameter getHeader(byte id) {
		// Linear scan that returns the earliest header with the id, or null when there is none.
		for (CinParameter p : headers) if (p.matches(id)) return p;
		return null;
	}
	public CinParameter getParameter(byte id) { return getHeader(id); }
	public CinParameter getParam(byte id) { return getHeader(id); }
	public CinParameter getPacket(byte id) { return getHeader(id); }

	public boolean containsHeader(byte id) { return getHeader(id) != null; }
	public boolean hasHeader(byte id) { return containsHeader(id); }
	public boolean hasParameter(byte id) { return containsHeader(id); }
	public boolean hasParam(byte id) { return containsHeader(id); }
	public boolean hasHeaderValue(byte id) { return containsHeader(id); }
	public boolean containsParameter(byte id) { return containsHeader(id); }

	/** True when the header is present and not zero */
	public boolean getBool(byte id) { return containsHeader(id) && getHeader(id).getLong() != 0; }

	public List<CinParameter> getHeaders() { return headers; }
	public List<CinParameter> getParameters() { return headers; }
	public List<CinParameter> getAllHeaders() { return headers; }
	public List<CinParameter> getAllParameters() { return headers; }
	public List<CinParameter> getParams() { return headers; }

	public List<CinParameter> getHeaders(byte id) {
		List<CinParameter> result = new ArrayList<CinParameter>();
		// Every header with the id, in the order added, in a new list that is empty when none
		// match.
		for (CinParameter p : headers) if (p.matches(id)) result.add(p);
		return result;
	}
	public List<CinParameter> getHeadersOfType(byte id) { return getHeaders(id); }

	/** The transaction key (header 4) as text; empty without one */
	public String getKey() {
		// For value bytes 39 30 (hex), getLong reads the least significant byte first, giving
		// 12345, so the key text is "12345".
		return keyParameter == null ? "" : String.valueOf(keyParameter.getLong());
	}

	public void addBody(BodyMessage body) {
		bodies.add(body);
		// rawBody stays the first body added until setBody clears it.
		if (rawBody == null) rawBody = body;
	}
	public void addBody(byte[] body) { addBody(new BodyMessage(body)); }

	public void addBodies(List<BodyMessage> bodies) {
		for (BodyMessage b : bodies) addBody(b);
	}

	public void setBody(byte[] body) {
		// Clearing the list and rawBody first lets addBody make the new body the first one again.
		bodies.clear();
		rawBody = null;
		addBody(body);
	}

	public BodyMessage getBody() { return rawBody; }
	public ArrayList<BodyMessage> getBodies() { return bodies; }

	public byte[] toBytes() {
		int length = 0;
		// Each field costs 3 bytes (an id and a 2-byte length) plus its value.
		for (CinParameter p : headers) length += 3 + p.getLength();
		for (CinParameter p : bodies) length += 3 + p.getLength();
		// Example: one header with a 2-byte value gives a length of 5 and a 10-byte array: the
		// type, a 4-byte big-endian length, then the id, a 2-byte length and the value.
		ByteBuffer out = ByteBuffer.allocate(5 + length).put(type).putInt(length);
		for (CinParameter p : headers) put(out, p);
		for (CinParameter p : bodies) put(out, p);
		return out.array();
	}
	public byte[] toByteArray() { return toBytes(); }
	public ByteBuffer toByteBuffer() { return ByteBuffer.wrap(toBytes()); }

	private static void put(ByteBuffer out, CinParameter p) {
		// The length is written as a big-endian short; a null value writes length 0 and no value
		// bytes.
		out.put(p.getType()).putShort((short) p.getLength());
		if (p.getValue() != null) out.put(p.getValue());
	}

	public String describe() {
		StringBuilder text = new StringBuilder("Type: ").append(type);
		// Each field follows the type line after a CRLF and is shown through its own toString.
		for (CinParameter p : headers) text.append("\r\n").append(p);
		for (BodyMessage b : bodies) text.append("\r\n").append(b);
		return text.toString();
	}

	@Override
	public String toString() { return describe(); }
}
