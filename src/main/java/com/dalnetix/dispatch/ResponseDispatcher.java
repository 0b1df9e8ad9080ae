/*
 * Turns transaction-type notifications into NotifyListener callbacks. The case is chosen from the
 * first byte of the packet's event value, each case reads fixed headers, and unknown types are
 * ignored.
 */
package com.dalnetix.dispatch;

import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.client.NotifyListener;

public class ResponseDispatcher {

	private NotifyListener target;
	
	public ResponseDispatcher(NotifyListener target){
		this.target = target;
	}
	
	public void dispatch(CinPacket packet){
		// The byte is sign-extended to int, so a byte above 127 becomes negative and falls to
		// default.
		int transType = packet.event.getBytes()[0];
		switch(transType){
		case 1:
		{
			long err = packet.getHeader((byte)10).getLong();
			long funcId = packet.getHeader((byte)6).getLong();
			// The second argument is always 0, and all packet bodies are passed through unchanged.
			this.target.onSocialMessage((int)err, 0, funcId, packet.getBodies());
		}
		break;
		case 2:
			{
			    long streamId = packet.getHeader((byte)22).getLong();
			    long top = packet.getHeader((byte)6).getLong();
			    // The third argument is always an empty string.
			    this.target.onNewTopic(streamId, top, "");
			}
			break;
		case 3:
			{
			    long id = packet.getHeader((byte)18).getLong();
			    String key = packet.getHeader((byte)22).getString();
			    String value = packet.getBody().getString();
			    long index = packet.getHeader((byte)6).getLong();
			    this.target.onFriendApply(id, key, value, index);
			}
			break;
		case 4:
			{
			    long id = packet.getHeader((byte)18).getLong();
			    String key = packet.getHeader((byte)22).getString();
			    long conf = packet.getHeader((byte)6).getLong();
			    this.target.onFriendApplyAgreed(id, key, conf);
				}
			break;
		case 5:
			{
			    long flag = packet.getHeader((byte)18).getLong();
			    this.target.onFriendDeleted(flag);
			}
			break;
		default:
			break;
		}
	}
}
