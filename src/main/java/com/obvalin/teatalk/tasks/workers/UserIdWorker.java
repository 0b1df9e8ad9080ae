/*
 * Looks up user ids for phone numbers with a list request and blocks the task thread until the
 * server answers. sendInBatches splits an outgoing name list into messages of at most 200 entries
 * and queues each one on the network manager. execute sends the request held in the task's data
 * and waits on a one-count latch. On a reply, the callback saves each matched number with its user
 * id and status, and asks for account details of active users. It also records a phone-version row
 * for every requested number and notifies the main side of the found ids; the failure callback
 * only clears success.
 */
package com.obvalin.teatalk.tasks.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnetix.broker.handler.AccountHandler;
import com.dalnetix.broker.handler.ListEntryHandler;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.android.api.d.Logger;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.db.PhoneVersionDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.tasks.BaseTask;
import com.obvalin.teatalk.tasks.TaskInfo;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class UserIdWorker extends BaseTask {
    /**
     * Written by whichever callback fires and read by execute once the latch opens; it is not
     * reset at the start of execute.
     */
    boolean success;
    /**
     * Recreated on every execute call with a count of one, so the first callback that counts it
     * down releases the waiting thread.
     */
    CountDownLatch latch;
    private static int BATCH_SIZE = 200;

    public static void sendInBatches(ArrayList<BodyMessage> namesList, String sequence) {
        // Lists under 200 go out as one message, even an empty list. For 450 entries the loop
        // sends 200, 200, then the remaining 50. For exactly 200 it sends one full batch, the
        // leftover list is empty, and nothing else is sent.
        if (namesList.size() >= BATCH_SIZE) {
            ArrayList<BodyMessage> sendList = new ArrayList<BodyMessage>();
            int counter = 0;
            for (BodyMessage bodyMessage : namesList) {
                sendList.add(bodyMessage);
                counter++;
                if (counter == BATCH_SIZE) {
                    enqueue(ListEntryHandler.createListMessage(sendList, sequence));
                    // A new list is started instead of clearing the old one, so the list already
                    // passed to createListMessage is not changed afterwards.
                    sendList = new ArrayList<BodyMessage>();
                    counter = 0;
                }
            }

            if (sendList.size() > 0) {
                enqueue(ListEntryHandler.createListMessage(sendList, sequence));
            }
        } else {
            enqueue(ListEntryHandler.createListMessage(namesList, sequence));
        }
    }

    public static void enqueue(CinMessage namesList) {
        // The message is serialized here, and the queued TaskInfo carries only those bytes.
        TaskInfo t = new TaskInfo(2, namesList.toBytes());
        CoreContext.getInstance().networkManager.enqueue(t);
    }

    @Override
    public boolean execute() {
        latch = new CountDownLatch(1);
        final ListEntryHandler lh = new ListEntryHandler();
        lh.init(CoreContext.getInstance().listener, new ListEntryHandler.ListEntryCallback() {

            @Override
            public void onRequestList(Transaction t, ArrayList<BodyMessage> ccc) {
                Logger.info("MELMAN", "getuserId:result" + ccc.size());
                success = true;
                ContentResolver cs = CoreContext.getInstance().getContext().getContentResolver();

                ArrayList<Long> userIds = new ArrayList<Long>();
                ArrayList<String> phoneNums = new ArrayList<String>();
                HashSet<String> activeNumbers = new HashSet<String>();

                for (BodyMessage bb : ccc) {
                    CinMessage cin = CinUtils.decodeMessage(bb);
                    long userId = ListEntryHandler.readCount(cin);
                    String phone = ListEntryHandler.readName(cin);
                    if(!TextUtils.isEmpty(phone)) activeNumbers.add(phone);
                    int status = ListEntryHandler.readSize(cin);
                    // A zero user id means the number was not matched. Its status is forced to 0
                    // and its id becomes -1, so it is neither reported in userIds nor saved. Any
                    // other id, including a negative one from the reply, is reported, but only
                    // positive ids are saved below.
                    if(userId == 0) status = 0;
                    // mark unrecognized numbers as invalid
                    if(userId == 0) userId = -1;
                    else{
                        userIds.add(userId);
                        phoneNums.add(phone);
                    }
                    if(userId > 0){
                        ContentValues cv = new ContentValues();
                        cv.put("user_id", userId);
                        cv.put("mobile_num", phone);
                        cv.put("active_status", status);

                        RcsContactDao.saveByMobileNumFlagged(cs, cv, phone, userId, true);

                        // if active, then query the user's basic information
                        if(status > 0) {
                            // Each active user (status above 0) triggers its own account query,
                            // sent without waiting for an answer.
                            CinMessage accQuery = (CinMessage) AccountHandler.buildQuery(userId, 0L);
                            CoreContext.getInstance().manager.getEventHandler()
                                    .sendRequest((CinPacket) accQuery);
                        }
                    }
                }

                // This pass walks the original request, not the reply. Every number that was asked
                // about gets a phone-version row set to 0 and 0, matched or not, and the row is
                // inserted only when no existing row was updated.
                List<BodyMessage> requestList = t.getRequest().getBodies();
                for (BodyMessage bodyMessage : requestList) {
                    CinMessage inmsg = CinUtils
                            .decodeMessage(bodyMessage);
                    String phoneNumber = ListEntryHandler.readName(inmsg);
                    boolean found = PhoneVersionDao.updateByPhoneNumber(cs, phoneNumber, 0L, 0L);
                    if (!found) {
                        PhoneVersionDao.save(cs, phoneNumber, 0L, 0L);
                    }
                }
                // The refresh is sent only when at least one nonzero id was found; ids and numbers
                // are parallel lists that share indexes.
                if (userIds.size() > 0) {
                    Bundle b = new Bundle();
                    b.putSerializable("user_id_list", userIds);
                    b.putSerializable("phone_list", phoneNums);
                    CoreService.sendToMain("NOTIFY_USER_ID_REFRESH", 1048581, b);
                }

                // Counting down last means execute returns only after all the database writes and
                // requests above have been issued.
                latch.countDown();
            }

            @Override
            public void onRequest(Transaction t) {
                Logger.debug("GetUserIdWorker", "onGetUserIdFailed");
                success = false;
                latch.countDown();
            }
        });
        // task.data must hold a serialized CIN packet, since it is cast to byte[] and parsed
        // before sending.
        lh.sendRequest((CinPacket) CinMessageParser.parse((byte[]) task.data));
        try {
            // Blocks the calling thread with no timeout until a callback runs. On interrupt the
            // stack trace is printed and the current value of success is returned.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return success;
    }
}
