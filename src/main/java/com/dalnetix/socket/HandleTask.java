/*
 * Pairs a received response packet with the transaction it answers, for a SocketHandlerThread to
 * process.
 */
package com.dalnetix.socket;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinResponsePacket;

public class HandleTask {

	CinResponsePacket packet;
	Transaction session;
	
	public HandleTask(CinResponsePacket r, Transaction t){
		packet = r;
		session = t;
	}
}
