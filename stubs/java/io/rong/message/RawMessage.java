package io.rong.message;

import io.rong.imlib.MessageContent;

/** Stand-in for Rong IMLib 1.x: the message types the app registers but never sends keep their bytes as they came. */
abstract class RawMessage extends MessageContent {
	private final byte[] data;

	RawMessage(byte[] data) {
		this.data = data;
	}

	@Override
	public byte[] encode() {
		return data;
	}
}
