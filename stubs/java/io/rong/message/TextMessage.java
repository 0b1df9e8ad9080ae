package io.rong.message;

import io.rong.imlib.MessageTag;

/** Stand-in for Rong IMLib 1.x TextMessage (registered by the app, never sent by it). */
@MessageTag("RC:TxtMsg")
public class TextMessage extends RawMessage {
	public TextMessage(byte[] data) {
		super(data);
	}
}
