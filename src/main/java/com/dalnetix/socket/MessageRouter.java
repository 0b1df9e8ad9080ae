/*
 * Routes each incoming request transaction to one of six dispatchers by the packet's category and
 * then replies to the transaction. The call, notify and system dispatchers share the same
 * SessionListener. When SocketMessageListener calls route, it runs on the socket read thread, so
 * listener callbacks run there as well.
 */
package com.dalnetix.socket;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.client.MessageListener;
import com.dalnetix.client.NotifyListener;
import com.dalnetix.client.RelationListener;
import com.dalnetix.client.SessionListener;
import com.dalnetix.dispatch.CallEventDispatcher;
import com.dalnetix.dispatch.GroupEventDispatcher;
import com.dalnetix.dispatch.NotifyRouter;
import com.dalnetix.dispatch.ResponseDispatcher;
import com.dalnetix.dispatch.SessionRouter;

public class MessageRouter {

	private CallEventDispatcher callDispatcher;
	private SessionRouter sessionDispatcher;
	private NotifyRouter roomDispatcher;
	private GroupEventDispatcher groupDispatcher;
	private ResponseDispatcher responseDispatcher;
	/**
	 * Fully qualified because this class has the same simple name.
	 */
	private com.dalnetix.dispatch.MessageRouter systemDispatcher;
		
	public MessageRouter(SessionListener cld, MessageListener msg, RelationListener relation, NotifyListener notify){
		this.callDispatcher = new CallEventDispatcher(cld);
		this.sessionDispatcher = new SessionRouter(msg);
		this.roomDispatcher = new NotifyRouter(cld);
		this.groupDispatcher = new GroupEventDispatcher(relation);
		this.responseDispatcher = new ResponseDispatcher(notify);
		this.systemDispatcher = new com.dalnetix.dispatch.MessageRouter(cld);
	}
	
	public void route(Transaction t){
		try{
			CinPacket request = t.getRequest();
			int category = request.getCategory();	
			switch(category){
			case 2:
			case 3:
			case 4:
			case 12:
			case 17:
			case 21:
				this.sessionDispatcher.dispatch(t.getRequest());
				break;
			case 7:
				// Category 7 is handled only for event 5, as error text; other events in it get
				// just the reply.
				if(request.event.getLong()==5){
					this.callDispatcher.handleString(t.getRequest());
				}
				break;
			case 10:
				this.callDispatcher.dispatch(t.getRequest());
				break;
			case 16:
				this.roomDispatcher.dispatch(t.getRequest());
				break;
			case 28:
				this.groupDispatcher.dispatch(t.getRequest());
				break;
			case 80:
			case 81:
				this.systemDispatcher.dispatch(t.getRequest());
				break;
			case 100:
				this.responseDispatcher.dispatch(t.getRequest());
				break;
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The reply is sent for every request, including unknown categories and failed dispatches.
		t.replyWithCode((byte)-128);
	}
}
