/*
 * SyncRecord subtype that sets type to 2 and adds a count, a target id and a label.
 */
package com.obvalin.teatalk.sync2;

public class TypeTwoRecord extends SyncRecord {
	public long count;
	public long targetId;
	public String label;
	
	public TypeTwoRecord() {
		type = 2;
	}
}
