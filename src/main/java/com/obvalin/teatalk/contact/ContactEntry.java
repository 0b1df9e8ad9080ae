/*
 * Holds a contact's fields inside a Book object plus a separate list of phone numbers, and
 * converts them to and from a CinMessage through MessageCodec. Decoding runs through
 * fillFromProtocol, which hands the message to MessageCodec.parseReply with this object as the
 * ResultCallback; the two callback methods then store the decoded values. Encoding in
 * toProtocolMessage reads the same Book fields back. The getters map contact data onto Book
 * fields: mobile number is the author, nickname the publisher, email the title, display name the
 * cover URL and userId the page count.
 */
package com.obvalin.teatalk.contact;

import android.text.TextUtils;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.client.MessageCodec;
import com.dalnetix.message.Book;
import com.dalnetix.message.RankedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactEntry implements MessageCodec.ResultCallback, Comparable {
	
	private Book info;
	/**
	 * Kept outside info; setPageLists replaces it with whatever list the codec passes in.
	 */
	private List<RankedItem> phoneNumbers = new ArrayList<RankedItem>();
	private String key;

	public ContactEntry() {
		info = new Book();
	}
	
	@Override
	public int compareTo(Object other) {
		return compareWith((ContactEntry) other);
	}

	public long getUserId() {
		return info == null ? 0 :info.getPageCount();
	}

	public String getDisplayName() {
		return info == null ? null : info.getCoverUrl();
	}

	public String getMobileNumber() {
		return info == null ? null : info.getAuthor();
	}

	public String getNickname() {
		return info == null ? null : info.getPublisher();
	}

	public String getEmail() {
		return info == null ? null : info.getTitle();
	}
	
	public List<RankedItem> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(List<RankedItem> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public List<RankedItem> getEmails() {
		return info == null ? null : info.getPages();
	}
	
	public List<RankedItem> getAddresses() {
		return info == null ? null : info.getChapters();
	}

	public List<RankedItem> getWebsites() {
		return info == null ? null: info.getThumbnails();
	}
	
	public Book getInfo() {
		return info;	
	}
	
	public byte[] toBytes() {
		return toProtocolMessage().toByteArray();
	}

	/**
	 * The header is built from author, publisher and title. Body packets follow: tag 0x01 for
	 * phone numbers, 0x02 for emails (pages), 0x04 for addresses (chapters) and 0x03 for websites
	 * (thumbnails), then a search packet with the display name if it is non-empty. Empty or null
	 * page, chapter and thumbnail lists are skipped, but the phone list is added whenever it is
	 * non-null, even if empty. Sorting happens in place, so the getters return the sorted order
	 * afterwards.
	 */
	public CinMessage toProtocolMessage() {
		CinMessage reply = MessageCodec.buildRequest(info.getAuthor(), info.getPublisher(),info.getTitle(), false );
		
		if (phoneNumbers != null) {
			Collections.sort(phoneNumbers);
			reply.addBody(MessageCodec.buildListPacket(0x01, phoneNumbers));
		}
		
		if (info != null) {
			if (info.getPages() != null && info.getPages().size() > 0) {
				Collections.sort(info.getPages());
				reply.addBody(MessageCodec.buildListPacket(0x02, info.getPages()));
			}
			if (info.getChapters() != null && info.getChapters().size() > 0) {
				Collections.sort(info.getChapters());
				reply.addBody(MessageCodec.buildListPacket(0x04, info.getChapters()));
			}
			if (info.getThumbnails() != null && info.getThumbnails().size() > 0) {
				Collections.sort(info.getThumbnails());
				reply.addBody(MessageCodec.buildListPacket(0x03, info.getThumbnails()));
			}
		}

		if (!TextUtils.isEmpty(info.getCoverUrl())) {
			reply.addBody(MessageCodec.buildSearchPacket(info.getCoverUrl()));
		}
		
		return reply;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The decoded values arrive through the two callback methods below. They overwrite the Book
	 * fields and replace the phone list.
	 */
	public void fillFromProtocol(CinMessage protocolMessage) {
		MessageCodec.parseReply(protocolMessage, this);
	}
			
	@Override
	public void setAuthorAndPublisher(String author, String publisher,
			String title, boolean local) {
			
			info.setAuthor(author);
			info.setPublisher(publisher);
			info.setTitle(title);
	}

	@Override
	public void setPageLists(List<RankedItem> phones, List<RankedItem> emails,
			List<RankedItem> addresses, List<RankedItem> websites,
			String displayName) {
			this.setPhoneNumbers(phones);
			info.setPages(emails);
			info.setChapters(addresses);
			info.setThumbnails(websites);
			info.setCoverUrl(displayName);
	}
	
	/**
	 * Orders first by mobile number (author), with null or empty sorted last. On equal numbers, an
	 * entry with phone numbers comes before one without, and if both have phones it compares the
	 * rank of their first phone via compareRank. For example, "123" against "" gives -1; two "123"
	 * entries where only the other has phones gives 1.
	 */
	public int compareWith(ContactEntry other) {
		int result;
		String name = null;
		String otherName = null;
		
		if (TextUtils.isEmpty(info.getAuthor())) {
			name = null;
		} else {
			name = info.getAuthor();
		}
		if (TextUtils.isEmpty(other.info.getAuthor())) {
			otherName = null;
		} else {
			otherName = other.info.getAuthor();
		}
		
		if (name == null) {
			result = otherName == null ? 0 : 1;
		} else if (otherName == null) {
			result = -1;
		} else {
			result = name.compareTo(otherName);
			if (result == 0) {
				if (phoneNumbers.isEmpty()) {
					result = other.phoneNumbers.isEmpty() ? 0 : 1;
				} else if (other.phoneNumbers.isEmpty()) {
					result = -1;
				} else {
					RankedItem phone1 = phoneNumbers.get(0);
					RankedItem phone2 = other.phoneNumbers.get(0);
					result = phone1.compareRank(phone2);
				}
			}
		}
		return result;
	}

	/**
	 * True only when every text field and every list is empty. getAddresses, getEmails and
	 * getWebsites are dereferenced directly, so info and those lists must be non-null here.
	 */
	public boolean isEmpty2() {
		return TextUtils.isEmpty(getMobileNumber())
				&& (phoneNumbers == null || phoneNumbers.isEmpty())
				&& TextUtils.isEmpty(getNickname()) && TextUtils.isEmpty(getEmail())
				&& TextUtils.isEmpty(getDisplayName()) && getAddresses().isEmpty()
				&& getEmails().isEmpty() && getWebsites().isEmpty();
	}
	
	@Override
	public String toString()
	{
		return "name:" + (info != null ? info.getAuthor() : "null") + "--"
			+ "mobile:" +  (phoneNumbers != null && phoneNumbers.size() > 0  ? phoneNumbers.get(0).getKey() : "");
	}
	

}
