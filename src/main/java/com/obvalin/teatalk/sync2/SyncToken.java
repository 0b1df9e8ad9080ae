/*
 * Paging cursor holding an id, a key, and a page index and page size that both start at 0.
 */
package com.obvalin.teatalk.sync2;

public class SyncToken {
	public long cursorId;
	public String cursorKey;
	public int pageIndex = 0;
	public int pageSize = 0;
}
