/*
 * Splits parsed messages into requests and responses. A request gets a new transaction and is
 * routed synchronously, and the router sends its reply. A response is matched to its pending
 * transaction by key and handed to WorkerPool, so its handling runs off the socket thread.
 */
package com.dalnetix.socket;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageType;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponsePacket;
import com.dalnetix.client.AllStarClient;
import com.dalnetix.client.Logger;
import com.dalnetix.client.NullLogger;

public class SocketMessageListener implements MessageReceiver{

	private MessageRouter router;
	private SocketConnectionThread connection;

	public SocketMessageListener(SocketConnectionThread connection){
		this.connection = connection;
	}
	
	public void setRouter(MessageRouter router){
		this.router = router;
	}
	
	@Override
	public void onMessage(CinMessage message) {
		if(message.isType(CinMessageType.CinRequest)){			
			handleRequest(message.toRequest());
		}else{
			handleResponse(message.toResponse());
		}
	}
	
	private void handleRequest(CinPacket request){
		
		Logger cls = AllStarClient.getLogger();
		// Skips building the log text when logging goes to NullLogger.
		if(!(cls instanceof NullLogger)){
			cls.logWith("CinStack", "Receive Request\r\n" + request);
		}
		Transaction t = this.connection.getMessageThread().createTransaction(request, null);
		// Without a router the transaction is created but never routed, so no reply is sent for
		// it.
		if(router!=null){
			router.route(t);
		}
	}

	private void handleResponse(CinResponsePacket response){
		try{
			if(connection.getMessageThread()!=null){
				// The lookup may return null. The worker then drops the response, and any
				// exception here is logged.
				Transaction t = connection.getMessageThread().getTransaction(response.getTransactionKey());
				WorkerPool.submit(response, t);
			}
		}catch(Exception e){
			AllStarClient.getLogger().logWith("CinStack", "Submit Response failed\r\n" + e);
		}
	}
}
