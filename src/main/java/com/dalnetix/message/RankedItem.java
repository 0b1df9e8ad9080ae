/*
 * Pairs a rank and an optional name with a key, converts to and from a message, and orders items
 * by rank.
 */
package com.dalnetix.message;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

public class RankedItem implements Comparable {
	private int rank;
	private String name;
	private String key;

	@Override
	public int compareTo(Object o) {
		return compareRank((RankedItem) o);
	}
	
	public RankedItem() {		
	}
	
	public RankedItem(CinMessage msg) {
		readFrom(msg);
	}
	
	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public CinMessage toMessage() {
		// Rank goes in header 1, the name in header 2 only when it is set, and the key as the
		// body.
		CinMessage m = new CinMessage((byte) 1);
		m.addHeader(new CinParameter((byte) 1, rank));
		if (name != null) 
			m.addHeader(new CinParameter((byte) 2, name));
		m.addBody(new BodyMessage(key));
		return m;
	}
	
	public void readFrom(CinMessage msg) {
		// A missing header 1 sets the rank to 3, the rank that sorts first, and a missing body
		// sets the key to an empty string.
		if (msg.containsHeader((byte) 1))
			rank = (int) msg.getHeader((byte) 1).getLong();
		else
			rank = 3;
		if (msg.containsHeader((byte) 2)) {
			name = msg.getHeader((byte) 2).getString();
		}
		if (msg.getBody() != null) 
			key = msg.getBody().getString();
		else
			key = "";
	}

	// rank 3 sorts first, then rank 2, then rank 4; the rest by key
	public int compareRank(RankedItem o) {
		// Items that share rank 2, 3 or 4 compare equal whatever their keys, and keys are compared
		// only when both ranks are outside 2 to 4. For example, ranks 2 and 5 give -1, while ranks
		// 5 and 1 fall through to key order.
		int result = o.getRank() == 3 ? 0 : -1;
		if (rank != 3) {
			
			if (o.getRank() == 3)
				result = 1;
			else {

				if (rank == 2) {

					result = o.getRank() == 2 ? 0 : -1;
				} else {
					if (o.getRank() == 2)
						result = 1;
					else {

						if (rank == 4) {
							result = o.getRank() == 4 ? 0 : -1;
						} else {
							if (o.getRank() == 4)
								result = 1;
							else
								result = key.compareTo(o.getKey());
						}
					}
				}
			}
		}
		return result;
	}
}
