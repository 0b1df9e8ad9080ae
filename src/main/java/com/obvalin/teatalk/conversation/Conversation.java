/*
 * Holds the state of one chat conversation as plain fields with accessors: unread count, pin and
 * mute flags, draft text, the latest, draft and pending payloads, and the linked ChatSession and
 * Contact. Identity rests on the key alone, because equals and hashCode compare only key. Two
 * objects with the same key are therefore equal whatever their other fields hold. The constructor
 * is protected, and ConversationFactory in the same package creates the instances.
 */
package com.obvalin.teatalk.conversation;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.message.Payload;
import com.obvalin.teatalk.model.ChatSession;
import com.obvalin.teatalk.contact.Contact;

public class Conversation {
	protected String key;
	protected int unreadCount;
	protected int pinOrder;
	protected String draft;
	protected String lastMessage;
	protected boolean muted;
	protected boolean pinned;
	protected Payload latestMessage;
	protected Payload draftMessage;
	protected Payload pendingMessage;
	protected ChatSession peer;
	protected Contact contact;
	protected boolean deleted;
	
	protected String name;
	protected long timestamp;
	protected int type;

	/**
	 * Because of the fixed key, every type 1 instance equals every other one and they collapse to
	 * a single entry in sets and map keys.
	 */
	protected Conversation(long timestamp, int type) {
		// type 1 conversations share one fixed key, all others get a random one
		if (type == 1) {
			this.key = "_multiple";
		} else {
			this.key = CinUtils.randomUuidHex();
		}
		this.timestamp = timestamp;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Changing the key changes equals and hashCode. A conversation held in a HashSet, or used as a
	 * HashMap key, must be removed before the change and re-added after it.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getPinOrder() {
		return pinOrder;
	}

	public void setPinOrder(int pinOrder) {
		this.pinOrder = pinOrder;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String message) {
		this.lastMessage = message;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isPinned() {
		return this.pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public Payload getLatestMessage() {
		return latestMessage;
	}

	public void setLatestMessage(Payload latestMessage) {
		this.latestMessage = latestMessage;
	}

	public Payload getDraftMessage() {
		return draftMessage;
	}

	public void setDraftMessage(Payload draftMessage) {
		this.draftMessage = draftMessage;
	}

	public Payload getPendingMessage() {
		return pendingMessage;
	}

	public void setPendingMessage(Payload pendingMessage) {
		this.pendingMessage = pendingMessage;
	}

	public ChatSession getPeer() {
		return peer;
	}

	public void setPeer(ChatSession peer) {
		this.peer = peer;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the key only, giving 31 plus the key's hash, or 31 for a null key, which stays
		// consistent with equals.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class check, so an instance of a subclass never equals a plain Conversation with
		// the same key.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Conversation other = (Conversation) obj;
		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}
		return true;
	}

}
