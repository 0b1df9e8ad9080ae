/*
 * Applies blacklist results from a batch-query handler to the local contact table and reports them
 * through CoreService.sendToMain. The constructor passes the shared CoreContext listener and this
 * object to init, and handleMessage sends outgoing packets through the inherited sendRequest. The
 * batch callbacks set or clear the is_black flag per user id with RcsContactDao, inserting a
 * contact row when no existing row can be flagged, then post a NOTIFY_HANDLE_BLACK_LIST bundle.
 * The name and tag lists post NOTIFY_CONTACT_REMOVE_UCSUSER instead.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import com.dalnetix.broker.handler.BatchQueryHandler;
import com.dalnetix.message.Header2;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.db.PhoneVersionDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.List;

public class BlacklistWorker extends BatchQueryHandler implements BatchQueryHandler.BatchQueryListener {

    public BlacklistWorker() {
        init(CoreContext.getInstance().listener, this);
    }

    /**
     * Casts without checking, so a CinMessage that is not a CinPacket throws ClassCastException
     * here.
     */
    public void handleMessage(CinMessage msg) {
        sendRequest((CinPacket) msg);
    }

    @Override
    public void onIdBatch(Transaction transaction, int opt, ArrayList<Long> ids) {
        // opt 1 sets the flag, 0 and 2 clear it, and any other value leaves the table untouched;
        // in every case each id still gets a notification below.
        switch (opt) {
            case 0:
                for (Long id : ids) {
                    RcsContactDao.setBlackByUserId(CoreContext.getInstance().getContext()
                            .getContentResolver(), id, false);
                }
                break;
            case 1:
                for (Long id : ids) {
                    RcsContactDao.setBlackByUserId(CoreContext.getInstance().getContext()
                            .getContentResolver(), id, true);
                }
                break;

            case 2:
                for (Long id : ids) {
                    RcsContactDao.setBlackByUserId(CoreContext.getInstance().getContext()
                            .getContentResolver(), id, false);
                }
                break;
            default:
                break;
        }
        // One bundle is posted per id, with index carrying opt unchanged, so a batch of three ids
        // with opt 1 produces three posts with code 1048579.
        for (int i = 0; i < ids.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", ids.get(i));
            bundle.putLong("index", opt);
            CoreService.sendToMain("NOTIFY_HANDLE_BLACK_LIST", 1048579, bundle);
        }
    }

    @Override
    public void onIdList(Transaction transaction, ArrayList<Long> ids) {
        // An empty list posts -1 as user_id; otherwise only the first id is sent.
        long cin_name_friends = ids.isEmpty() ? -1 : ids.get(0);
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", cin_name_friends);
        CoreService.sendToMain("NOTIFY_HANDLE_BLACK_LIST", 1048580, bundle);
    }

    @Override
    public void onEmpty() {
        // do nothing
    }

    @Override
    public void onRecordBatch(Transaction transaction, long accountId, List<Header2> headers) {
        // A null or empty batch returns before anything is written, so the stored block-list
        // version stays as it was.
        if (headers == null || headers.isEmpty()) {
            return;
        }
        Trace.T(String.valueOf(accountId) + " size:" + headers.size());
        ArrayList<Long> users = new ArrayList<Long>();
        for (Header2 pres : headers) {
            ContentResolver cr = CoreContext.getInstance().getContext()
                    .getContentResolver();
            // The header's version field serves as the user id, both for the flag update and for
            // the list posted at the end.
            users.add(pres.version);

            // no existing row was marked, so store the user as a new blacklisted contact
            if (!RcsContactDao.setBlackByUserId(cr, pres.version, true)) {

                ContentValues values = new ContentValues();
                values.put("user_id", pres.version);
                values.put("mobile_num", pres.type);
                values.put("rcs_name", pres.name);
                values.put("is_black", 1);
                values.put("active_status", 1);
                RcsContactDao.saveByMobileNumFlagged(cr, values, pres.type,
                        pres.version, true);
            }
        }

        // The account id is saved as the block-list version only after every header has been
        // written.
        CoreContext.getInstance().getDataProvider().getAltStore()
                .setBlockListVersion(accountId);
        if (headers.size() > 0) {
            Bundle bundle = new Bundle();
            // The bundle names the first header's id with index 1 and carries all ids in
            // user_id_list, so one post covers the whole batch.
            bundle.putLong("user_id", headers.get(0).version);
            bundle.putLong("index", 1);
            bundle.putSerializable("user_id_list", users);
            CoreService.sendToMain("NOTIFY_HANDLE_BLACK_LIST", 1048579, bundle);
        }
    }

    @Override
    public void onNameList(Transaction transaction, ArrayList<String> numbers) {
        ContentResolver proxy = CoreContext.getInstance().getContext()
                .getContentResolver();
        Bundle bundle = new Bundle();
        // The list is posted first, then each number's phone-version row is deleted one at a time.
        bundle.putStringArrayList("list", numbers);
        CoreService.sendToMain("NOTIFY_CONTACT_REMOVE_UCSUSER", 1048579, bundle);
        for (String number : numbers) {
            PhoneVersionDao.deleteByPhoneNumber(proxy, number);
        }
    }

    @Override
    public void onTagList(Transaction transaction, ArrayList<String> numbers) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list", numbers);
        // Unlike onNameList, this posts the list with code 1048580 and deletes nothing.
        CoreService.sendToMain("NOTIFY_CONTACT_REMOVE_UCSUSER", 1048580, bundle);

    }
}
