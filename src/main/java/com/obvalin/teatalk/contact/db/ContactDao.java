/*
 * Reads the phone's contacts through the Android contacts provider, merging number rows by contact
 * id into ContactEntry objects. Writes and deletes go through the same provider. loadContacts
 * serves a static list built once by queryContacts. saveContacts and deleteContact call reset()
 * after writing, so the next load reads the book again.
 */
package com.obvalin.teatalk.contact.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.dalnetix.message.RankedItem;
import com.obvalin.teatalk.contact.ContactEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The phone's address book: one ContactEntry per contact (key = contact id, author = first number,
 * cover = display name) with its numbers as RankedItems keyed by number. The loaded book is kept
 * until reset().
 */
public class ContactDao {
    /**
     * Null until the first load and after each reset(); holds the book as read, with no number
     * left out.
     */
    private static LinkedList<ContactEntry> cache;

    public static LinkedList<ContactEntry> loadContacts(ContentResolver cr, long ownerId) {
        return loadContacts(cr, String.valueOf(ownerId));
    }

    /**
     * Each call returns a new list, so adding to or removing from it leaves the cache alone; the
     * ContactEntry objects themselves are shared with the cache.
     */
    public static synchronized LinkedList<ContactEntry> loadContacts(ContentResolver cr, String owner) {
        if (cache == null) {
            cache = queryContacts(cr, null);
        }
        return new LinkedList<ContactEntry>(cache);
    }

    public static synchronized void reset() {
        cache = null;
    }

    /** The book read afresh, without the contact whose first number is ownNumber. */
    public static LinkedList<ContactEntry> queryContacts(ContentResolver cr, String ownNumber) {
        // Keyed by contact id and ordered by first appearance, so a contact with several number
        // rows becomes one entry, placed where its first row came.
        LinkedHashMap<String, ContactEntry> entries = new LinkedHashMap<String, ContactEntry>();
        // Column 0 is the contact id, 1 the display name and 2 the number. A null cursor yields an
        // empty result.
        Cursor c = cr.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                ContactEntry entry = entries.get(id);
                if (entry == null) {
                    entry = new ContactEntry();
                    entry.setKey(id);
                    // The author is the number on the first row seen for this contact; e.g. rows
                    // (7, Ann, 111) and (7, Ann, 222) give author 111 and numbers 111 and 222.
                    entry.setAuthorAndPublisher(c.getString(2), null, null, true);
                    entry.setPageLists(new ArrayList<RankedItem>(), new ArrayList<RankedItem>(),
                            new ArrayList<RankedItem>(), new ArrayList<RankedItem>(), c.getString(1));
                    entries.put(id, entry);
                }
                RankedItem phone = new RankedItem();
                phone.setKey(c.getString(2));
                entry.getPhoneNumbers().add(phone);
            }
            c.close();
        }
        LinkedList<ContactEntry> result = new LinkedList<ContactEntry>();
        for (ContactEntry entry : entries.values()) {
            // A null ownNumber keeps every entry.
            if (ownNumber == null || !ownNumber.equals(entry.getMobileNumber())) {
                result.add(entry);
            }
        }
        return result;
    }

    public static void insertContacts(ContentResolver cr, ArrayList<ContactEntry> contacts) {
        saveContacts(cr, contacts);
    }

    /** Adds each entry to the book as a new contact with its name and numbers. */
    public static void saveContacts(ContentResolver cr, List<ContactEntry> contacts) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (ContactEntry entry : contacts) {
            // Position of this contact's raw-contact insert in the batch; the data rows below use
            // it as a back reference to pick up the new raw contact id.
            int index = ops.size();
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, entry.getDisplayName()).build());
            for (RankedItem phone : entry.getPhoneNumbers()) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, phone.getKey()).build());
            }
        }
        // A failing batch is only printed, and reset() still runs, so the next load rereads
        // whatever the provider holds.
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reset();
    }

    public static void deleteContact(ContentResolver cr, long contactId) {
        // Deletes every raw contact joined under this contact id, then drops the cache.
        cr.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)});
        reset();
    }
}
