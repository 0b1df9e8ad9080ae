/*
 * Receives each message the socket thread parses out of incoming bytes.
 */
package com.dalnetix.socket;

import com.dalnetix.cintransaction.cinmessage.CinMessage;

public interface MessageReceiver {

	public void onMessage(CinMessage message);
	
}
