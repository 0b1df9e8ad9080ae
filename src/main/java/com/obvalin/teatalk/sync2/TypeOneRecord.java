/*
 * SyncRecord subtype that sets type to 1 and adds a source id.
 */
package com.obvalin.teatalk.sync2;

public class TypeOneRecord extends SyncRecord {
	public long sourceId;
	
	public TypeOneRecord() {
		type = 1;
	}
}
