/*
 * Copies a Contact's fields, together with the given baseId, into a new ContactItem; the pinyin
 * value fills two constructor arguments.
 */
package com.obvalin.teatalk.util;

import com.obvalin.teatalk.model.ContactItem;
import com.obvalin.teatalk.contact.Contact;

public class RecordConverter {
    public static ContactItem convert(Contact ct, long baseId) {
        String name = ct.getDisplayName();
        ContactItem cic = new ContactItem(name, ct.getFormattedMobileNum(),
                ct.getPinyin(), ct.getPinyin(), ct.getUserId(), ct.getContactId(),
                baseId, ct.getAvatarId(), ct.getRcsUserName(), ct.getSysContactType(),
                ct.getSysContactLabel(), ct.isActivated());
        return cic;
    }
}
