/*
 * Fills level, start and end times and mode from a message in one of two header layouts. The
 * defaults are level 2, mode 1 and zero times.
 */
package com.dalnetix.message;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

import java.io.Serializable;

public class Settings2 implements Serializable {
	public int level = 2;
	public long startTime = 0;
	public long endTime = 0;
	public int mode = 1;

	public void readFrom(CinMessage msg) {
		for (CinParameter p: msg.getHeaders()) {
			switch(p.getType()) {
			case 2: level = (int)p.getLong();
				break;
			case 33: startTime = p.getLong();
				break;
			case 34: endTime = p.getLong();			
				break;
			case 36: 
				// In this layout header 36 is translated, so 1 becomes mode 2 and 2 becomes mode
				// 4. Any other value leaves mode unchanged.
				switch ((int)p.getLong()) {
				case 1: mode = 2;
					break;
				case 2: mode = 4;
					break;
				}				
				break;
			}			
		}
	}
	
	public void readExtended(CinMessage msg) {
		for (CinParameter p: msg.getHeaders()) {
			switch(p.getType()) {
			case 2: level = (int)p.getLong();
				break;
			case 33: startTime = p.getLong();
				break;
			case 34: endTime = p.getLong();			
				break;
			// The extended layout takes mode straight from header 35 and ignores header 36.
			case 35: mode = (int)p.getLong();
				break;
			}			
		}
	}

}
