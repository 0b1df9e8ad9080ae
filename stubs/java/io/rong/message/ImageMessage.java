package io.rong.message;

import io.rong.imlib.MessageTag;

/** Stand-in for Rong IMLib 1.x ImageMessage (registered by the app, never sent by it). */
@MessageTag("RC:ImgMsg")
public class ImageMessage extends RawMessage {
	public ImageMessage(byte[] data) {
		super(data);
	}
}
