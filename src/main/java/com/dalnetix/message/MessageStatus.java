/*
 * Maps a status number to four flags held in its low bits (1 silence, 2 sync, 4 multi, 8 extra)
 * and packs the flags back; higher bits are ignored.
 */
package com.dalnetix.message;

public class MessageStatus {
	public boolean isSilence = false;
	public boolean isSync = false;
	public boolean isMulti = false;
	public boolean isExtra = false;
	
	public MessageStatus(long status) {
		// Example: status 5 sets isSilence and isMulti, and pack(true, false, true, false) returns
		// 5 again.
		isSilence = (status & 1) == 1;
		isSync = (status & 2) == 2;
		isMulti = (status & 4) == 4;
		isExtra = (status & 8) == 8;
	}
	
	public static boolean hasExtra(long status) {
		return (status & 8) == 8;
	}
	
	public static long pack(boolean isSilence, boolean isSync, boolean isMulti, boolean isExtra) {
		long ret = 0;
		if(isSilence)
			ret |= 1;
		if(isSync)
			ret |= 2;
		if(isMulti)
			ret |= 4;
		if(isExtra)
			ret |= 8;
		return ret;
	}

	@Override
	public String toString() {
		return "MessageStatus [isSlience=" + isSilence + ", isSync=" + isSync
				+ ", isMulti=" + isMulti + "]";
	}
}
