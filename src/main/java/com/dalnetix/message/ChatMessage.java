/*
 * Holds a chat entry's id, group flag and pinned flag, parsed from one body; the no-argument
 * constructor leaves them at 0 and false.
 */
package com.dalnetix.message;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;

import java.io.Serializable;

public class ChatMessage implements Serializable{
	public long msgId;
	public boolean isGroup;
	public boolean isPinned;
	
	public ChatMessage(BodyMessage body) {
		CinMessage detail = CinMessageParser.parse(body.getValue());
		msgId = detail.getHeader((byte)22).getLong();
		// Header 19 equal to 2 marks a group; headers 22 and 19 must be present, while a missing
		// header 10 means not pinned.
		isGroup = detail.getHeader((byte)19).getLong() == 2;
		if(detail.getHeader((byte)10) != null)
			isPinned = detail.getHeader((byte)10).getLong() == 1;
		else
			isPinned = false;
	}

	public ChatMessage() {
	}
}
