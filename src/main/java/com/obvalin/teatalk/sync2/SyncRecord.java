/*
 * Base for sync records; the subclasses set type to 1, 2 or 3 in their constructors.
 */
package com.obvalin.teatalk.sync2;

public class SyncRecord {
	public int type;
	public long recordId;
	public long timestamp;
	public long version;
	public boolean dirty;
	public boolean deleted;
}
