/*
 * Turns an incoming packet into one SessionListener call, chosen by the packet's event number;
 * events other than 18, 20, 21 and 32 are dropped. For 18, 20 and 21, a header 10 equal to 1
 * selects a branch that reads the sender and header 18 as strings. Any other value, or no header
 * 10 at all, selects a branch that reads sender and receiver as numbers. Event 32 decodes every
 * body into a Settings2 and passes that list along with the version taken from header 22.
 */
package com.dalnetix.dispatch;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.client.SessionListener;
import com.dalnetix.message.Settings2;

import java.util.ArrayList;

public class MessageRouter {
	private SessionListener listener;
	public MessageRouter(SessionListener listener) {
		this.listener = listener;
	}
	public void dispatch(CinPacket packet) {
		switch((int)packet.event.getLong()) {
		case 18:
			// Absence of header 10 is checked first, so such packets take the numeric branch
			// instead of failing on the comparison.
			if(packet.getHeader((byte)10) != null && packet.getHeader((byte)10).getLong() == 1) {
				String ask = packet.from.getString();
				String id = packet.getHeader((byte)18).getString();
				String nick = packet.getHeader((byte)7).getString();
				listener.onTriple(ask, id, nick);
			} else {
				long src = packet.from.getLong();
				long dst = packet.to.getLong();
				String ask = packet.getHeader((byte)18).getString();
				String name = packet.getHeader((byte)7).getString();
				listener.onUpdatedDetail(src, dst, ask, name);
			}
			break;
		case 20:
			// Same branch rule as event 18, but the string branch calls onPair and the numeric
			// branch calls onUpdated.
			if(packet.getHeader((byte)10) != null && packet.getHeader((byte)10).getLong() == 1) {
				String ask = packet.from.getString();
				String id = packet.getHeader((byte)18).getString();
				listener.onPair(ask, id);
			} else {
				long src = packet.from.getLong();
				long dst = packet.to.getLong();
				String ask = packet.getHeader((byte)18).getString();
				listener.onUpdated(src, dst, ask);
			}
			break;
		case 21:
			System.out.println("cinclient .... on receive the delete conf msg ...");
			// Event 21 shares onPair with event 20 in its string branch, but its numeric branch
			// calls onTextMessage.
			if(packet.getHeader((byte)10) != null && packet.getHeader((byte)10).getLong() == 1) {
				String ask = packet.from.getString();
				String id = packet.getHeader((byte)18).getString();
				listener.onPair(ask, id);
			} else {
				long src = packet.from.getLong();
				long dst = packet.to.getLong();
				String ask = packet.getHeader((byte)18).getString();
				listener.onTextMessage(src, dst, ask);
			}
			break;
		case 32:
			long src = packet.from.getLong();
			long dst = packet.to.getLong();
			packet.getHeader((byte)18).getString();
			long version = packet.getHeader((byte)22).getLong();
			ArrayList<Settings2> users = new ArrayList<Settings2>();
			// Bodies are decoded in order, so the list keeps the packet's body order, and a packet
			// with an empty body list yields an empty list.
			for(BodyMessage body : packet.getBodies()) {
				CinMessage msg = CinUtils.decodeMessage(body);
				Settings2 item = new Settings2();
				item.readFrom(msg);
				users.add(item);
			}
			listener.onConfAttendeeAddOrDeleteNotify(src, dst, version, users);
			break;
		default:
			break;
		}
	}
}
