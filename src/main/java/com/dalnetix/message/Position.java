/*
 * Fills start, count and end from headers 1, 2 and 3. Count is narrowed to int, and absent headers
 * leave their fields unchanged.
 */
package com.dalnetix.message;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

public class Position {

	public long start;
	public long end;
	public int count = 0;
	

	public void readFrom(CinMessage msg) {
		for (CinParameter p: msg.getHeaders()) {
			switch(p.getType()) {
			case 1: start = p.getLong();
				break;
			case 2: count = (int) p.getLong();
				break;
			case 3: end = p.getLong();
				break;
			}			
		}		
	}
	
}
