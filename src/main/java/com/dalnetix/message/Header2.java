/*
 * Fills version, name and type from headers 1, 2 and 3. Other headers are ignored, and absent ones
 * leave their fields unchanged.
 */
package com.dalnetix.message;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

public class Header2 {
	public String type;
	public String name;
	public long version;
	
	public void readFrom(CinMessage msg) {
		for (CinParameter p: msg.getHeaders()) {
			switch(p.getType()) {
			case 1: version = p.getLong();
				break;
			case 2: name = p.getString();
				break;
			case 3: type = p.getString();
				break;
			}
		}		
	}	

	
}
