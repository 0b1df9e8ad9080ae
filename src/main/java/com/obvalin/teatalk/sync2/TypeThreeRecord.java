/*
 * SyncRecord subtype that sets type to 3 and adds a group id.
 */
package com.obvalin.teatalk.sync2;

public class TypeThreeRecord extends SyncRecord {
	public long groupId;
	
	public TypeThreeRecord() {
		type = 3;
	}
}
