/*
 * Handles replies to a single user-id lookup by phone number. A non-empty reply decodes its first
 * entry, saves the user id, number and status to the RCS contact table, requests that user's
 * account data, notifies the main side and resets the number's version row. A null or empty reply
 * goes to onRequest, which recovers the number from the original request and reports failure.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import com.dalnetix.broker.handler.AccountHandler;
import com.dalnetix.broker.handler.ListEntryHandler;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cache.CinUtils;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.db.PhoneVersionDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;

public class UserLookupCallback extends ListEntryHandler implements
        ListEntryHandler.ListEntryCallback {

    public UserLookupCallback() {
        init(CoreContext.getInstance().listener, this);
    }

    @Override
    public void onRequestList(Transaction t,
            ArrayList<BodyMessage> dataEntries) {
        // Only the first entry is read; any further entries are ignored.
        if (dataEntries != null && dataEntries.size() > 0) {
            CinMessage resp = CinUtils.decodeMessage(dataEntries
                    .get(0));
            long userId = ListEntryHandler.readCount(resp);
            int status = ListEntryHandler.readSize(resp);
            String phoneNumber = ListEntryHandler.readName(resp);

            ContentResolver resolver = CoreContext.getInstance()
                    .getContext().getContentResolver();

            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("mobile_num", phoneNumber);
            values.put("active_status", status);

            // Saves the row keyed by phone number, passing userId and a true flag through.
            RcsContactDao.saveByMobileNumFlagged(resolver, values,
                    phoneNumber, userId, true);
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", userId);
            bundle.putString("phone_number", phoneNumber);
            // Follows up with an account query for the found user, with 0L as its second argument.
            CoreContext.getInstance().manager.getEventHandler().sendRequest(
                    AccountHandler.buildQuery(userId, 0L));
            CoreService.sendToMain("NOTIFY_SINGLE_GET_USER_ID",
                    1048579, bundle);
            // A false return means no row was updated, so a new row is saved with both values 0.
            if (!PhoneVersionDao.updateByPhoneNumber(resolver, phoneNumber, 0, 0)) {
                PhoneVersionDao.save(resolver, phoneNumber, 0, 0);
            }
        } else {
            onRequest(t);
        }
    }

    @Override
    public void onRequest(Transaction t) {
        // The reply carries no usable data here, so the number is read from the request this
        // transaction sent.
        CinMessage cinContent = CinUtils.decodeMessage(t.getRequest()
                .getBody());
        Bundle bundle = new Bundle();
        bundle.putString("phone_number",
                ListEntryHandler.readName(cinContent));
        CoreService.sendToMain("NOTIFY_SINGLE_GET_USER_ID",
                1048580, bundle);
    }
}
