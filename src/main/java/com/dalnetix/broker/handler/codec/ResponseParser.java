/*
 * Flattens a reply message into the arguments of one onParsed call. Header values are collected
 * first, then each body is decoded and sorted by its kind into a code block, page entries or a
 * thumbnail. The callback fires once, with zero, null or an empty list for anything the message
 * lacks.
 */
package com.dalnetix.broker.handler.codec;

import com.dalnetix.message.PageEntry;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

import java.util.ArrayList;
import java.util.List;

public class ResponseParser {
	public interface Callback {
		public abstract void onParsed(long total, long token, List<Long> tokens, long offset, String codeblock, List<PageEntry> entries, String thumb, long format);
	}

	public static void parseResponse(Callback callback, CinMessage msg) {
		long position = 0;
		long token = 0; 
		long total = 0; 
		long format = 0;
		String codeblock = null;
		String thumb = null;
		List<PageEntry> entries = new ArrayList<PageEntry>();
		List<Long> tokens = new ArrayList<Long>();
		
		CinMessage m;
		// When a header repeats, the last value wins for every field except header 22, whose
		// values all accumulate in order.
		for (CinParameter p: msg.getHeaders()) {
			switch(p.getType()) {
			case 18:
				total = p.getLong();
				break;

			case 6:
				position = p.getLong();
				break;
				
			case 1:
				token = p.getLong();
				break;

			case 21:
				format = p.getLong();
				break;
				
			case 22:
				long t = p.getLong();
				tokens.add(t);
				break;				
			}
		}		
		
		// each body carries its kind in header 10: 8 code block, 0 page entry, 7 thumbnail
		for (BodyMessage b: msg.getBodies()) {	
			m = CinUtils.decodeMessage(b);
			
			byte type = m.getHeader((byte) 10).getValue()[0];
			// Only one code block and one thumbnail are kept, so a later body of the same kind
			// replaces an earlier one.
			if (type == 8) {
				codeblock = m.getBody().getString();
			} 
			else if (type == 0) {
				CinMessage m2 = CinUtils.decodeMessage(m.getBody());
			
				String name = m2.getHeader((byte) 1).getString();
				int index = (int) m2.getHeader((byte) 2).getLong();
				// Header 3 is optional and falls back to this fixed path, while headers 1, 2, 4
				// and 5 must be present.
				String path = "img.jpg";
				if (m2.getHeader((byte) 3) != null)
					path = m2.getHeader((byte) 3).getString();
				String thumbUrl = m2.getHeader((byte) 4).getString();
				int size = (int) m2.getHeader((byte) 5).getLong();
				
				PageEntry entry = new PageEntry(name, index, path, thumbUrl, size);		
				entries.add(entry);
			} 
			else if (type == 7) {
				CinMessage m3 = CinUtils.decodeMessage(m.getBody());
				if (m3 != null && m3.getHeader((byte) 5) != null) {				
					thumb = m3.getHeader((byte) 5).getString();
				}
			}
		} 
		
		callback.onParsed(total, token, tokens, position, codeblock, entries, thumb, format);
	}

}
