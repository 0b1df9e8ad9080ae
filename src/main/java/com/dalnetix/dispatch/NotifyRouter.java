/*
 * Routes notification packets to SessionListener by event number: media and share messages, two
 * forms of group information, user status and group removal. Each case reads its fields from the
 * from field and numbered headers and makes exactly one listener call; other events are ignored.
 * Both group cases decode each body as a member entry, with the id in header 1 and the nickname in
 * header 2.
 */
package com.dalnetix.dispatch;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.client.SessionListener;

import java.util.HashMap;

public class NotifyRouter {
	private SessionListener listener;
	public NotifyRouter(SessionListener listener) {
		this.listener = listener;
	}
	public void dispatch(CinPacket packet) {
		switch((int)packet.event.getLong()) {
		case 16: 
			{
				long src = packet.from.getLong();
				// The destination comes from header 18 here, not from the packet's to field; media
				// and share events both use this layout.
				long dst = packet.getHeader((byte)18).getLong();
				String content = packet.getHeader((byte)23).getString();
				String format = packet.getHeader((byte)22).getString();
				int status = (int) packet.getHeader((byte)19).getLong();
				listener.onMediaMessage(src, dst, content,status, format);
			}
			break;
		case 17:
			{
				long src = packet.from.getLong();
				long dst = packet.getHeader((byte)18).getLong();
				String content = packet.getHeader((byte)23).getString();
				long gid = packet.getHeader((byte)21).getLong();
				int type = (int) packet.getHeader((byte)19).getLong();
				String sid = packet.getHeader((byte)22).getString();
				listener.onShareMessage(src, dst, content, gid, type, sid);
			}
			break;
		case 18://GroupInfo
			{
				// Event 18 reads headers 21 and 10 without a presence check, so both must be
				// present; headers 18 and 23 are optional and default to owner 0 and a null name.
				long ver = packet.from.getLong();
				long creator = packet.getHeader((byte)21).getLong();
				long owner = 0;
				if(packet.hasHeader((byte)18))
					owner = packet.getHeader((byte)18).getLong();
				String name = null;
				if(packet.hasHeader((byte)23))
					name = packet.getHeader((byte)23).getString();
				HashMap<Long, String> users = new HashMap<Long, String>();
				for(BodyMessage body : packet.getBodies()) {
					CinMessage msg = CinUtils.decodeMessage(body);
					long id = msg.getHeader((byte)1).getLong();
					String nick = msg.getHeader((byte)2).getString();
					// A repeated member id overwrites the earlier entry, so the map keeps the last
					// nickname seen for that id.
					users.put(id, nick);
				}
				// Header 10 equal to 1 marks the group as a conference; any other value gives
				// false.
				boolean conf = packet.getHeader((byte)10).getLong() == 1;
				listener.onGroupInfoDetail(ver, creator, owner, name, users, conf);
			}
			break;
		case 19://GroupInfo
			{
				long ver = packet.from.getLong();
				// Unlike event 18, the creator is optional here and defaults to 0, and no
				// conference flag is read.
				long creator = 0;
				if(packet.hasHeader((byte)21))
					creator = packet.getHeader((byte)21).getLong();
				long owner = 0;
				if(packet.hasHeader((byte)18))
					owner = packet.getHeader((byte)18).getLong();
				String name = null;
				if(packet.hasHeader((byte)23))
					name = packet.getHeader((byte)23).getString();
				HashMap<Long, String> users = new HashMap<Long, String>();
				for(BodyMessage body : packet.getBodies()) {
					CinMessage msg = CinUtils.decodeMessage(body);
					long id = msg.getHeader((byte)1).getLong();
					String nick = msg.getHeader((byte)2).getString();
					users.put(id, nick);
				}
				listener.onGroupInfo(ver, creator, owner, name, users);
			}
			break;
		case 20:
			{
				long id = packet.from.getLong();
				// The status is carried in header 10 and narrowed to an int.
				int status = (int) packet.getHeader((byte)10).getLong();
				listener.onUserStatus(id, status);
			}
			break;
		case 21:
			{
				long groupId = packet.from.getLong();
				listener.onRemoved(groupId);
			}
			break;
		default:
			break;
		}
	}
}
