package com.dalnetix.broker.handler;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import java.util.List;

public class NameRequestHandler extends BaseHandler {
	public interface NameCallback extends BaseHandler.Callback {
		public void onSelect(String name);

		public void onRemove(String name);

		public void onAck(String name);

		public void onAckWithIndex(String name, int id);
	}

	/**
	 * Builds the same request as createRequest with index -1 and adds parameter 19 set to 1.
	 */
	public static CinPacket createFlaggedRequest(String name, int flags) {
		CinPacket packet = createRequest(name, flags, -1L);
		putLong(packet, (byte) 19, 1L);
		return packet;
	}

	public static CinPacket createRequest(String name, int flags, long index) {
		CinPacket packet = newRequest((byte) 21, 17L);
		putString(packet, (byte) 18, name);
		putLong(packet, (byte) 10, flags);
		putLong(packet, (byte) 22, index);
		return packet;
	}

	/**
	 * Parameter 22 repeats once per id, in list order. A null list sends a single -1, like
	 * createRequest does. An empty list sends no parameter 22 at all.
	 */
	public static CinPacket createListRequest(String name, int flags, List<Long> ids) {
		CinPacket packet = newRequest((byte) 21, 17L);
		putString(packet, (byte) 18, name);
		putLong(packet, (byte) 10, flags);
		if (ids != null) {
			for (Long id : ids)
				putLong(packet, (byte) 22, id.longValue());
		} else
			putLong(packet, (byte) 22, -1L);
		return packet;
	}

	public static CinPacket createBlobRequest(String name, byte[] bytes) {
		CinPacket packet = newRequest((byte) 21, 18L);
		putString(packet, (byte) 18, name);
		packet.setPayload(bytes);
		return packet;
	}

	public static CinPacket createNameRequest(String name) {
		CinPacket packet = newRequest((byte) 21, 21L);
		putString(packet, (byte) 18, name);
		return packet;
	}

	public static CinPacket createLookupRequest(String name) {
		CinPacket packet = newRequest((byte) 21, 19L);
		putString(packet, (byte) 18, name);
		return packet;
	}

	@Override
	public void handleResponse(Transaction transaction, CinResponse response) {
		// Dispatch reads the opcode of the original request, not the response. Only opcodes 17 and
		// 19 produce a callback.
		int messageType = (int) transaction.getRequest().opcode.asLong();
		if (messageType == 17) {
			String name = transaction.getRequest().getParameter((byte) 18).asString();
			int flags = (int) transaction.getRequest().getParameter((byte) 10).asLong();
			int index = (int) transaction.getResponse().getParameter((byte) 7).asLong();
			// onAck fires when the returned parameter 7 equals the flags that were sent. Otherwise
			// the returned value is passed on: with flags 3 and a returned 5, the call is
			// onAckWithIndex(name, 5).
			if (flags == index)
				((NameCallback) listener).onAck(name);
			else
				((NameCallback) listener).onAckWithIndex(name, index);
		} else if (messageType == 19) {
			String name = transaction.getRequest().getParameter((byte) 18).asString();
			((NameCallback) listener).onRemove(name);
		}
	}

	@Override
	public void handleFailure(byte code, Transaction transaction) {
		int messageType = (int) transaction.getRequest().opcode.asLong();
		// Both opcodes report failure through onSelect with the requested name. Other opcodes are
		// ignored.
		if (messageType == 17 || messageType == 19) {
			String name = transaction.getRequest().getParameter((byte) 18).asString();
			((NameCallback) listener).onSelect(name);
		}
	}
}
