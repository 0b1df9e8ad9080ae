/*
 * Plain pair of long start and end values; nothing enforces an order between them.
 */
package com.obvalin.teatalk.sync2;

public class SyncRange {
	public long start;
	public long end;
}
