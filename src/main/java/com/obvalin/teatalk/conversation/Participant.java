/*
 * Plain data holder for a participant's phone number, display name, avatar URL and role.
 */
package com.obvalin.teatalk.conversation;

public class Participant {
	public String phoneNumber;
	public String displayName;
	public String avatarUrl;
	public int role;
}
