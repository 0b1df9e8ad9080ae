/*
 * Plain carrier for a typed text-and-bytes payload with flags; the four-argument constructor
 * leaves timestamp at 0.
 */
package com.obvalin.teatalk.contact;

public class ContactPayload {
	public String text;
	public byte[] data;
	public int flags;
	public int type;
	public long timestamp;
	
	public ContactPayload() {}
	
	public ContactPayload(int type, String text, byte[] data, int flags) {
		this.type = type;
		this.text = text;
		this.data = data;
		this.flags = flags;
	}
}
