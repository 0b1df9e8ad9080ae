/*
 * Stores a raw id and a version set through setters; it has no getters, and toString prints both
 * values.
 */
package com.obvalin.teatalk.contact;

public class MatchingResult {
	long rawId;
	long version;
	
	public MatchingResult() {
	}
	public void setRawId(long id) {
		this.rawId = id;
	}
	public void setVersion(long version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		return "MatchingResult [_rawId=" + rawId + ", _version=" + version + "]";
	}
}
