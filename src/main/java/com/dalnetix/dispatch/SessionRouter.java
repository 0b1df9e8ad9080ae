/*
 * Routes session packets by method code to MessageListener: read receipts (3), read replies (4),
 * typing (12), raw data (21 with event 34), and chat payloads for method 17 and for method 2 with
 * event 1. Both chat paths go through routeCallback, which reads the shared packet fields once and
 * lets CommandDispatcher pick a content-specific callback. Each of those callbacks forwards the
 * shared fields plus its own arguments. Other methods and events are ignored.
 */
package com.dalnetix.dispatch;

import com.dalnetix.client.CommandDispatcher;
import com.dalnetix.client.MessageListener;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.message.PageEntry;

import java.util.List;

public class SessionRouter {
	MessageListener handler;
	
	public SessionRouter(MessageListener listener) {
		this.handler = listener;
	}
	
	public void dispatch(CinPacket packet) {
		switch(packet.getMethod()) {
		case 3:
			{
				long src = packet.from.getLong();
				byte[] content = packet.getHeader((byte)5).getValue();
				handler.onReadReceiptReceived(src, content);
			}
			break;
		case 4:
			{
				// The read reply's source comes from header 22, not from the from field used by
				// receipts and typing.
				long src = packet.getHeader((byte)22).getLong();
				handler.onReadReplyReceived(src);
			}
			break;
		case 12:
			{
				long dst = packet.from.getLong();
				handler.onTypingReceived(dst);
			}
			break;
		case 17:
			routeCallback(true, packet);
			break;
		case 21:
			// Method 21 is acted on only for event 34; every other event under it is dropped.
			if((int)packet.event.getLong() == 34) {
				String ask = packet.getHeader((byte)18).getString();
				byte[] data = packet.getBody().getValue();
				handler.onRawDataReceived(ask, data);
			}
			break;
		case 2:
			switch((int)packet.event.getLong()) {
			case 1:
				routeCallback(false, packet);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * isAnswer decides which fields name the two parties; it is true for method 17 and false for
	 * method 2 with event 1.
	 */
	private void routeCallback(final boolean isAnswer, CinPacket packet) {
		// For an answer, the source is header 22 and the destination is the sender; otherwise the
		// source is the sender and the destination is the to field. Example: an answer with header
		// 22 = 7 and from = 9 gives src 7 and dst 9.
		final long src = isAnswer ? packet.getHeader((byte)22).getLong() : packet.from.getLong();
		final long dst = isAnswer ? packet.from.getLong() : packet.to.getLong();
		final byte[] payload = packet.getHeader((byte)5).getValue();
		// Header 19 is optional; without it the group id passed on is 0.
		final long fromGroup = 
				packet.hasHeader((byte)19) ? packet.getHeader((byte)19).getLong() : 0;
		final long type = packet.getHeader((byte)6).getLong();
		final long lid = packet.getHeader((byte)21).getLong();
		// The anonymous handler captures these final locals, so every callback sees the values
		// read from this packet.
		CommandDispatcher.dispatchCommand(packet, new CommandDispatcher.CommandHandler() {

			@Override
			public void onImage(PageEntry item) {
				handler.onRemoteMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, item);
			}

			@Override
			public void onCard(long track, String ask, String artist) {
				handler.onRichMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, track, ask, artist);
			}

			@Override
			public void onNotice(String lyric) {
				// The notice, conference-invite and system-message callbacks do not pass isAnswer
				// on.
				handler.onServerNoticeReceived(src, dst, payload, fromGroup, lid, type, lyric);
			}

			@Override
			public void onReference(long ver, long ask, String owner) {
				handler.onConferenceInviteReceived(src, dst, payload, fromGroup, lid, type, ver, ask, owner);
			}

			@Override
			public void onNamedText(String account, String id) {
				handler.onSystemMessageReceived(src, dst, account, payload, fromGroup, lid, type, id);
			}

			@Override
			public void onImages(List<PageEntry> items) {
				handler.onMessageBatchReceived(isAnswer, src, dst, payload, fromGroup, lid, type, items);
			}

			@Override
			public void onCustomData(byte lightStatus, List ssids) {
				// This callback forwards only its own arguments and none of the packet fields read
				// above.
				handler.onEnterpriseNotifyReceived(lightStatus, ssids);
			}

			@Override
			public void onVideo(String ssid, int ssidLevel, String mac, String netPwd, int wepIndex) {
				handler.onCardMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, ssid, ssidLevel, mac, netPwd, wepIndex);
			}

			@Override
			public void onLink(String ask, String id, int lightLevel, int firstValue, int secondValue, String image, int status) {
				handler.onLocationMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, ask, id, lightLevel, firstValue, secondValue, image, status);
			}

			@Override
			public void onText(String errStr) {
				handler.onTextMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, errStr);
			}

			@Override
			public void onVoice(String text, int first, int second, int third) {
				handler.onAudioMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, text, first, second, third);
			}

			@Override
			public void onShare(long first, long second, String text, int kind, String extra) {
				handler.onMultimediaMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, first, second, text, kind, extra);
			}

			@Override
			public void onFile(String text, int code, String extra) {
				handler.onImageMessageReceived(isAnswer, src, dst, payload, fromGroup, lid, type, text, code, extra);
			}});
	}
}
