package com.dalnetix.cintransaction.cinmessage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Reads CIN messages (see CinMessage for the wire shape). One parser instance reads a stream: each
 * call may hold several messages and the start or the rest of one, which waits for the next call.
 * Requests come out as CinPacket, responses as CinResponsePacket.
 */
public class CinMessageParser {
	private byte[] pending = new byte[0];

	/** One whole message */
	public static CinMessage parse(byte[] data) {
		return read(ByteBuffer.wrap(data));
	}

	public LinkedList<CinMessage> parse(byte[] data, int length) {
		ByteBuffer in = ByteBuffer.allocate(pending.length + length).put(pending).put(data, 0, length);
		((Buffer) in).flip();
		pending = new byte[0];
		LinkedList<CinMessage> messages = new LinkedList<CinMessage>();
		while (in.remaining() >= 5 && in.remaining() - 5 >= in.getInt(in.position() + 1)) messages.add(read(in));
		pending = new byte[in.remaining()];
		in.get(pending);
		return messages;
	}

	private static CinMessage read(ByteBuffer in) {
		if (in.remaining() < 5 || in.getInt(in.position() + 1) < 0 || in.getInt(in.position() + 1) > in.remaining() - 5) {
			throw new CinParseException("message length runs past the data");
		}
		byte type = in.get();
		int end = in.getInt() + in.position();
		CinMessage message = type < 0 ? new CinResponsePacket(type) : new CinPacket(type);
		while (in.position() < end) {
			if (end - in.position() < 3 || end - in.position() - 3 < (in.getShort(in.position() + 1) & 0xFFFF)) {
				throw new CinParseException("field runs past the end of its message");
			}
			byte id = in.get();
			byte[] value = new byte[in.getShort() & 0xFFFF];
			in.get(value);
			if (id == -1) message.addBody(value);
			else message.addHeader(new CinParameter(id, value));
		}
		return message;
	}
}
