package com.dalnetix.cintransaction.cinmessage;

import com.dalnetix.cache.CinUtils;

import java.nio.charset.StandardCharsets;

/**
 * One field of a CIN message: an id and a value of bytes. Numbers travel as their significant
 * bytes, least significant first (at least one byte); strings as UTF-8. getValueString gives the
 * bytes as hex digits, the form in which session keys are passed on.
 */
public class CinParameter {
	private final byte id;
	protected byte[] value;

	public CinParameter(byte id) {
		this.id = id;
	}

	public CinParameter(byte id, byte[] value) {
		this.id = id;
		setValue(value);
	}

	public CinParameter(byte id, String value) {
		this(id, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public CinParameter(byte id, long value) {
		this(id, new byte[Math.max(1, 8 - Long.numberOfLeadingZeros(value) / 8)]);
		for (int i = 0; i < this.value.length; i++) this.value[i] = (byte) (value >>> (i * 8));
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public byte getType() { return id; }
	public byte getId() { return id; }
	public boolean matches(byte id) { return this.id == id; }

	public int getLength() {
		return value == null ? 0 : value.length;
	}

	public long getLong() {
		long result = 0;
		for (int i = Math.min(8, getLength()) - 1; i >= 0; i--) result = (result << 8) | (value[i] & 0xFF);
		return result;
	}
	public long getLongValue() { return getLong(); }
	public long asLong() { return getLong(); }

	public String getString() {
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}
	public String getStringValue() { return getString(); }
	public String asString() { return getString(); }
	public String getText() { return getString(); }

	public byte[] getValue() { return value; }
	public byte[] getBytes() { return value; }
	public byte[] asBytes() { return value; }
	public byte[] getData() { return value; }

	public String getHexString() {
		return value == null ? null : CinUtils.toHex(value);
	}
	public String getHexValue() { return getHexString(); }
	public String getValueString() { return getHexString(); }

	public String describe(boolean hex) {
		return id + ": " + (hex ? getHexString() : getString());
	}

	@Override
	public String toString() {
		return describe(true);
	}
}
