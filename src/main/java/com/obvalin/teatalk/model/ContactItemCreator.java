/*
 * Rebuilds ContactItem objects from a Parcel for ContactItem.CREATOR, reading values in exactly
 * the order and types that ContactItem.writeToParcel writes them. A change to either side must be
 * mirrored on the other, or every later field is read from the wrong position.
 */
package com.obvalin.teatalk.model;

import android.os.Parcel;
import android.os.Parcelable;

class ContactItemCreator implements Parcelable.Creator {
	public Object createFromParcel(Parcel in) {
		return readContactItem(in);
	}

	public Object[] newArray(int size) {
		return newContactItemArray(size);
	}

	public ContactItem readContactItem(Parcel parcel) {

		// Starting from the no-argument constructor means fields that are not parceled keep
		// defaults such as foundWay 4 and sortIndex -1.
		ContactItem contact = new ContactItem();

		contact.name = parcel.readString();
		contact.tag = parcel.readString();
		contact.telnum = parcel.readString();
		contact.pyname = parcel.readString();
		contact.showPYName = parcel.readString();
		contact.group = parcel.readString();
		contact.indexs = parcel.createIntArray();
		contact.id = parcel.readLong();
		contact.createTime = parcel.readLong();
		contact.avatarKey = parcel.readString();
		contact.uid = parcel.readLong();
        contact.type = parcel.readInt();
        contact.extra = parcel.readString();

		return contact;
	}

	public ContactItem[] newContactItemArray(int size) {
		return new ContactItem[size];
	}
}
