/*
 * Fills a status from a message: code from header 1, count from header 17, and message, detail and
 * source text from headers 18, 19 and 20. Absent headers keep the defaults of zero and empty
 * strings.
 */
package com.dalnetix.message;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

import java.io.Serializable;

public class Status implements Serializable {
	public int code = 0;
	public String message = "";
	public String source = "";
	public String detail = "";
	public long count = 0;
	
	public void readFrom(CinMessage msg) {
		for (CinParameter p: msg.getHeaders()) {
			switch(p.getType()) {
			case 1: code = (int)p.getLong();
				break;
			case 17: count = p.getLong();
				break;
			case 18: message = p.getString();
				break;
			case 19: detail = p.getString();
				break;
			case 20: source = p.getString();
				break;
			}			
		}
	}
}
