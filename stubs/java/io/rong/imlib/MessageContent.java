package io.rong.imlib;

/**
 * Stand-in for Rong IMLib 1.x: the body of a message. A registered type carries a {@link MessageTag},
 * encodes itself with {@link #encode()} and is rebuilt from those bytes by its (byte[]) constructor.
 */
public abstract class MessageContent {
	public abstract byte[] encode();
}
