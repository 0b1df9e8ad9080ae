/*
 * Holds a group's id, name, member ids and TransferRequest items, and converts the member ids and
 * items to and from a CinMessage. parse and toBytes mirror each other for those two parts. Member
 * ids travel as type 1 headers and each item as one body; the other fields are not encoded.
 * Equality and hashing use groupId only.
 */
package com.obvalin.teatalk.sync2;

import android.text.TextUtils;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.conversation.TransferDescriptor;
import com.obvalin.teatalk.conversation.TransferRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncGroup {
	public String groupId;
	public long memberCount;
	public long createdTime;
	public String groupName;
	public List<Long> memberIds;
	public List<TransferRequest> items;
	public TransferDescriptor owner;
	public Contact ownerContact;
	public List<TypeTwoRecord> records;
	public HashMap<Long, TypeThreeRecord> recordMap;
	public long lastSync;
	public int state;
	public long version;
	
	/**
	 * Protected; instances come from SyncGroupFactory, which assigns a random groupId.
	 */
	protected SyncGroup() {}

	/**
	 * Member ids are not considered, so a group that has members but no name and no items counts
	 * as empty.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(groupName) && (items == null || items.isEmpty());
	}

	/**
	 * Null input leaves all fields unchanged. Otherwise memberIds and items are replaced by new
	 * lists, which are empty rather than null when the message holds none. Each body is decoded
	 * into its own CinMessage before TransferRequest.parseFrom reads it.
	 */
	public void parse(byte[] protocolRaw) {
		if (protocolRaw != null) {
			CinMessage msg = CinMessageParser.parse(protocolRaw);
			memberIds = new ArrayList<Long>();
			for (CinParameter p : msg.getHeadersOfType((byte) 1)) {
				memberIds.add(Long.valueOf(p.getLongValue()));
			}
			items = new ArrayList<TransferRequest>();
			for (BodyMessage body : msg.getBodies()) {
				CinMessage teaTalkMessage = CinUtils.decodeMessage(body);
				TransferRequest transferRequest = new TransferRequest();
				transferRequest.parseFrom(teaTalkMessage);
				items.add(transferRequest);
			}
		}
	}
	
	/**
	 * Builds a message of type 98. Null or empty lists are omitted, and parse reads them back as
	 * empty lists.
	 */
	public byte[] toBytes() {
		CinMessage cinMessage = new CinMessage((byte)98);

		if (this.memberIds != null && !this.memberIds.isEmpty()) {
			for (Long contactId : this.memberIds) {
				cinMessage.addHeader(new CinParameter((byte) 1, contactId
						.longValue()));
			}
		}
		if (this.items != null && !this.items.isEmpty()) {
			for (TransferRequest item : this.items) {
				cinMessage.addBody(item.toBytes());
			}
		}
		return cinMessage.toByteArray();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SyncGroup other = (SyncGroup) obj;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		return true;
	}

}
