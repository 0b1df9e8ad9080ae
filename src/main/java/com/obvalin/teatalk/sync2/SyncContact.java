/*
 * Plain public-field record pairing a user id, avatar, display name, update time and flags with a
 * Contact.
 */
package com.obvalin.teatalk.sync2;

import com.obvalin.teatalk.contact.Contact;

public class SyncContact {
	public long userId;
	public String avatar;
	public String displayName;
	public long updateTime;
	public Contact contact;
	public boolean favorite;
	public int level;
	public int status;
}
