/*
 * Holds one address-book contact and merges three sources of name and avatar data: fields set
 * directly, an RcsUser decoded from a profile byte array, and a ContactEntry decoded from a
 * protocol message. Getters such as getDisplayName, getRcsName and getAvatarId prefer the directly
 * set field and fall back to rcsUser when that field is empty. rcsUser exists only after
 * parseRcsUser or setRcsUser, and sysContact only after parseSysContact. setUserId copies the id
 * into rcsUser when one is attached, and updatePinyin derives searchPinyin from pinyin, rcsPinyin
 * or mobileNum.
 */
package com.obvalin.teatalk.contact;

import android.text.TextUtils;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.message.RankedItem;

public class Contact {

	private long contactId;
	private String mobileNum;
	private String phonebookName;
	private long userId;
	private String rcsName;
	private String rcsAvatarId;
	private int activeStatus;
	private boolean isBlack;
	private boolean isFavor;
	private boolean isEut;
	private boolean isSystem;
	private String pinyin;
	private String rcsPinyin;
	private String searchPinyin;
	private String cloudKey;

	private RcsUser rcsUser;
	private ContactEntry sysContact;

	/**
	 * The userId is set before parseFrom so the new RcsUser carries this contact's id. The name is
	 * then synced in one direction only: a non-empty mobileNum overwrites the parsed name,
	 * otherwise the parsed name fills mobileNum. A parse sets activeStatus to 1, which isActivated
	 * requires. Null data leaves rcsUser and activeStatus unchanged.
	 */
	public void parseRcsUser(byte[] data) {
		if (data != null) {
			rcsUser = new RcsUser();
			rcsUser.setUserId(userId);
			rcsUser.parseFrom(data);
			if (!TextUtils.isEmpty(mobileNum)) {
				rcsUser.setName(mobileNum);
			} else {
				mobileNum = rcsUser.getName();
			}
			activeStatus = 1;
		}
	}

	public void setRcsUser(RcsUser rcsUser) {
	  this.rcsUser = rcsUser;
	}
	
	public void parseSysContact(byte[] data) {
		if (data != null) {
			sysContact = new ContactEntry();
			CinMessage contactMsg = CinMessageParser.parse(data);
			sysContact.fillFromProtocol(contactMsg);
		}
	}

	public void setContactId(long id) {
		contactId = id;
	}

	public long getContactId() {
		return contactId;
	}

	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}

	public String getMobileNum() {
		return mobileNum;
	}

	public void setPhonebookName(String name) {
		this.phonebookName = name;
	}

	public String getPhonebookName() {
		return phonebookName;
	}

	/**
	 * Keeps rcsUser's id in step with this one; an RcsUser attached later through setRcsUser does
	 * not get this id.
	 */
	public void setUserId(long id) {
		this.userId = id;
		if (rcsUser != null) {
			rcsUser.setUserId(id);
		}
	}

	public long getUserId() {
		return userId;
	}

	public void setRcsName(String rcsName) {
		this.rcsName = rcsName;
	}

	public void setRcsAvatarId(String id) {
		this.rcsAvatarId = id;
	}

	public String getRcsAvatarId() {
		return this.rcsAvatarId;
	}

	public void setActiveStatus(int status) {
		this.activeStatus = status;
	}

	public int getActiveStatus() {
		return activeStatus;
	}

	public void setBlack(boolean isBlack) {
		this.isBlack = isBlack;
	}

	public void setFavor(boolean isFavor) {
		this.isFavor = isFavor;
	}

	public boolean isFavor() {
		return isFavor;
	}

	public void setEut(boolean isEut) {
		this.isEut = isEut;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setRcsPinyin(String rcsPinyin) {
		this.rcsPinyin = rcsPinyin;
	}

	public void setRcsUserNickname(String nickname) {
		if (rcsUser != null) {
			rcsUser.setNickname(nickname);
		}
	}

	/**
	 * Unlike setRcsAvatarId, this also writes the id into rcsUser when one is attached.
	 */
	public void setAvatarIdWithUser(String avatarId) {
		this.rcsAvatarId = avatarId;
		if (rcsUser != null) {
			rcsUser.setAvatarId(avatarId);
		}
	}

	public void setCloudKey(String key) {
		this.cloudKey = key;
	}

	/**
	 * Fallback order is phonebookName, then the rcsName field itself (not getRcsName), then
	 * rcsUser's display name, then mobileNum, and empty strings count as missing. For example,
	 * phonebookName "" and rcsName null with an rcsUser whose nickname is "Ann" returns "Ann".
	 */
	public String getDisplayName() {
		if (!TextUtils.isEmpty(phonebookName)) {
			return phonebookName;
		} else if (!TextUtils.isEmpty(rcsName)) {
			return rcsName;
		} else if (rcsUser != null) {
			return rcsUser.getDisplayName();
		} else {
			return mobileNum;
		}
	}

	/**
	 * When pinyin is null it is filled from rcsPinyin, or else from mobileNum. searchPinyin is
	 * upper-cased except in the mobileNum case, where it is copied as is. Once pinyin is set,
	 * later calls only recompute searchPinyin.
	 */
	public void updatePinyin() {
		if (pinyin == null) {
			if (rcsPinyin == null) {
				pinyin = mobileNum;
				searchPinyin = mobileNum;
			} else {
				pinyin = rcsPinyin;
				searchPinyin = pinyin.toUpperCase();
			}
		} else {
			searchPinyin = pinyin.toUpperCase();
		}
	}

	public boolean hasUserId() {
		return userId > 0;
	}

	/**
	 * Returns the RcsUser's remark, not its name, and null when no rcsUser is attached.
	 */
	public String getRcsUserName() {
		return rcsUser != null ? rcsUser.getRemark() : null;
	}

	public RcsUser getRcsUser() {
		return rcsUser;
	}

	public String getAvatarId() {
		// Falls back to rcsUser's avatar only when the field is null or empty.
		if (TextUtils.isEmpty(rcsAvatarId) && rcsUser != null) {
			return rcsUser.getAvatarId();
		} else {
			return this.rcsAvatarId;
		}
	}

	public String getRcsName() {
		if (TextUtils.isEmpty(rcsName) && rcsUser != null) {
			return rcsUser.getNickname();
		} else {
			return this.rcsName;
		}
	}

	/**
	 * Rewrites mobileNum itself, not a copy, so "8613800" becomes "+8613800" and later getters see
	 * the prefixed value. A second call adds nothing more because the stored value then starts
	 * with "+". mobileNum must be non-null here.
	 */
	public String getFormattedMobileNum() {
		if (mobileNum.startsWith("86")) {
			mobileNum = "+" + mobileNum;
		}
		return mobileNum;
	}

	public boolean hasContactId() {
		return contactId > 0;
	}

	public boolean isActivated() {
		// Needs both a positive userId and activeStatus 1; parseRcsUser sets the status but not
		// the userId.
		return this.userId > 0 && activeStatus == 1;
	}

	/**
	 * Finds the phone entry in sysContact whose key equals mobileNum and returns its rank. It
	 * returns 0 when there is no sysContact or no match. getSysContactLabel does the same lookup
	 * but returns the entry's name, or null.
	 */
	public int getSysContactType() {
		if (sysContact != null) {
			for (RankedItem phone : sysContact.getPhoneNumbers()) {
				if (phone.getKey().equals(mobileNum)) {
					return phone.getRank();
				}
			}
		}
		return 0;
	}

	public String getSysContactLabel() {
		if (sysContact != null) {
			for (RankedItem phone : sysContact.getPhoneNumbers()) {
				if (phone.getKey().equals(mobileNum)) {
					return phone.getName();
				}
			}
		}
		return null;
	}

	public boolean isBlack() {
		return isBlack;
	}

	public boolean isEut() {
		return isEut;
	}

	/** Marks a contact that is in the phone's own address book. */
	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public ContactEntry getSysContact() {
	  return sysContact;
	}

	@Override
	public String toString() {
	    return "TContact [" + "contactId=" + contactId + ", mobileNum=" + mobileNum +
	            ", phonebookName=" + phonebookName + ", userId=" + userId + ", rcsName=" + rcsName +
	            ", rcsAvatarId=" + rcsAvatarId + ", activeStatus=" + activeStatus +
	            ", isBlack=" + isBlack + ", isFavor=" + isFavor + ", isEut=" + isEut +
	            ", rcsUser=" + rcsUser + ", sysContact=" + sysContact +
	            ", pinyin=" + pinyin + ", rcsPinyin=" + rcsPinyin + ", searchPinyin=" + searchPinyin +
	            ", mCloudKey=" + cloudKey + "]";
	    }
}
