package io.rong.message;

import io.rong.imlib.MessageTag;

/** Stand-in for Rong IMLib 1.x VoiceMessage (registered by the app, never sent by it). */
@MessageTag("RC:VcMsg")
public class VoiceMessage extends RawMessage {
	public VoiceMessage(byte[] data) {
		super(data);
	}
}
