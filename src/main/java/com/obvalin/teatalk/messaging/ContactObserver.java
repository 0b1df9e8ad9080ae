/*
 * Watches contact changes and keeps the server's copy of the user's address book matched to the
 * phone. Each change notice is debounced on a main-looper handler and then runs syncContacts.
 * syncContacts loads the contacts, builds the numbers to upload, sends them in chunks of up to 400
 * through UserIdWorker, and sends any numbers to drop through BlacklistWorker. The other schedule
 * methods create their task object on first use, then either post it to the same handler or send
 * its request directly. Because every delayed run goes through one handler, reset() cancels all of
 * them together.
 */
package com.obvalin.teatalk.messaging;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalnetix.broker.handler.BatchQueryHandler;
import com.dalnetix.broker.handler.ListEntryHandler;
import com.dalnetix.broker.handler.ListHandler;
import com.dalnetix.message.RankedItem;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.android.api.d.Logger;
import com.android.api.util.device.DeviceInfo;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.db.ContactDao;
import com.obvalin.teatalk.contact.db.PhoneVersionDao;
import com.obvalin.teatalk.preferences.UserPreferences;
import com.obvalin.teatalk.sync.BlacklistWorker;
import com.obvalin.teatalk.sync.ChatLogDownloader;
import com.obvalin.teatalk.sync.ChatLogUploader;
import com.obvalin.teatalk.sync.ContactSync;
import com.obvalin.teatalk.sync.FavorContactWorker;
import com.obvalin.teatalk.sync.PhoneBookSyncTask;
import com.obvalin.teatalk.contact.ContactEntry;
import com.obvalin.teatalk.contact.ContactKey;
import com.obvalin.teatalk.tasks.workers.UserIdWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactObserver extends ContentObserver {

    /**
     * One Runnable instance is kept so that removeCallbacks in scheduleSysChange can find the run
     * that is already queued and cancel it.
     */
    private Runnable pendingChangeTask = new Runnable() {
        @Override
        public void run() {
            syncContacts();
        }
    };
    /**
     * Every posted task runs on the main thread. Sharing this single handler is what lets reset()
     * clear every pending run with one call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * These lists are cleared at the start of each syncContacts call and refilled from that run's
     * comparison, so they only describe the most recent run.
     */
    ArrayList<String> addedPhones = new ArrayList<String>();
    ArrayList<String> removedPhones = new ArrayList<String>();

    private ChatLogDownloader userSyncTask;

    private PhoneBookSyncTask batchSyncTask;

    private ChatLogUploader resyncTask;

    private ContactSync contactSyncTask;

    private static int pendingChanges = 0;

    private FavorContactWorker rawContactTask;

    /**
     * Chunk size for uploads in syncContacts: 950 numbers go out as requests of 400, 400 and 150.
     */
    private static int MAX_BATCH_SIZE = 400;

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger.debug("SysContactObserver", "sys contact changed");
        scheduleSysChange();
    }

    /**
     * Returns at once when the contact-sync setting is off. Otherwise it stores the new server
     * version and restarts the 10 s delay, so a burst of calls produces one download that uses the
     * last version given.
     */
    public void scheduleSync(long serverVerison) {
        boolean needSyncConversationLog = CoreContext.getInstance().getDataProvider()
                .getAltStore().isSyncContactSetting();
        if (!needSyncConversationLog) {
            Logger.info("MELMAN", "未开启同步通讯录，不进行处理");
            return;
        }

        if (null == userSyncTask) {
            userSyncTask = new ChatLogDownloader();
        }
        userSyncTask.setServerVersion(serverVerison);
        handler.removeCallbacks(userSyncTask);
        handler.postDelayed(userSyncTask, 10000);

    }

    /**
     * Any queued run is cancelled before initState resets the task with the flag. The task is then
     * posted with no delay, so it runs on a later turn of the main loop rather than inside this
     * call.
     */
    public void scheduleContactSync(boolean reset) {
        if (null == contactSyncTask) {
            contactSyncTask = new ContactSync();
        }

        handler.removeCallbacks(contactSyncTask);
        contactSyncTask.initState(reset);
        handler.postDelayed(contactSyncTask, 0);
    }

    public void scheduleBatch(boolean needSendRequest, long serverVersion) {

        // a batch that sends its own request is not restarted while busy
        if (needSendRequest && null != batchSyncTask) {
            if (batchSyncTask.isBusy()) {
                return;
            }
        }

        // Each call builds a fresh task and overwrites the field, so postBatch afterwards posts
        // this newest task.
        batchSyncTask = new PhoneBookSyncTask();

        // With the request flag set, the task is posted to run on the handler. Without it, the
        // first item request (index 0 at the given server version) is sent right away and the task
        // is not posted.
        if (needSendRequest) {
            batchSyncTask.start(needSendRequest, serverVersion);
            handler.post(batchSyncTask);
        } else {
            batchSyncTask.start(needSendRequest, serverVersion);
            batchSyncTask.sendRequest(ListHandler.buildItemRequest(0, serverVersion));
        }
    }

    /**
     * Sends the check request at once with the client version and 1L, without going through the
     * handler.
     */
    public void scheduleCheck(long clientVersion) {
        if (null == resyncTask) {
            resyncTask = new ChatLogUploader();
        }

        resyncTask.send(ChatLogUploader.buildRequest(clientVersion, 1L));
    }

    /**
     * Same cancel-then-post pattern as scheduleContactSync, for the uploader task.
     */
    public void scheduleResync() {
        if (null == resyncTask) {
            resyncTask = new ChatLogUploader();
        }
        handler.removeCallbacks(resyncTask);
        handler.postDelayed(resyncTask, 0);
    }

    /**
     * Depends on scheduleBatch having set batchSyncTask, because the field starts out null.
     */
    public void postBatch() {
        handler.post(batchSyncTask);
    }

    /**
     * Debounces contact changes: every call pushes the syncContacts run back by 100 ms.
     */
    public void scheduleSysChange() {
        handler.removeCallbacks(pendingChangeTask);
        handler.postDelayed(pendingChangeTask, 100);
    }

    /**
     * Gathers the numbers to upload into hMap, which maps number to value and keeps one entry per
     * number. It then sends hMap in chunks and the removed numbers in a single request. Which
     * branch fills hMap depends on the contact-sync setting.
     */
    public void syncContacts() {
        boolean needSyncContact = CoreContext.getInstance().getDataProvider().getAltStore()
                .isSyncContactSetting();

        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();

        HashMap<String, String> hMap = new HashMap<String, String>();
        addedPhones.clear();
        removedPhones.clear();
        LinkedList<ContactEntry> dbcontacts = ContactDao.loadContacts(resolver,
                CoreContext.getInstance().activeUser.userId);

        // With the setting off, every non-empty number of every contact is uploaded, paired with
        // that contact's mobile number. If a number appears twice, the later contact's value wins.
        // poll() empties dbcontacts as it goes.
        if (!needSyncContact) {
            Logger.info("--xx--", "全量读取通讯录" + dbcontacts.size());
            while (true) {
                ContactEntry entry = dbcontacts.poll();
                if (null == entry) {
                    break;
                }
                if (null != entry.getPhoneNumbers()) {
                    for (RankedItem phone : entry.getPhoneNumbers()) {
                        if (!TextUtils.isEmpty(phone.getKey())) {
                            hMap.put(phone.getKey(), entry.getMobileNumber());
                        }
                    }
                }
            }

            // Only this branch records that fetching user ids has completed.
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setGetUserIdOk(true);
        } else {
            // With the setting on, current numbers are compared with the stored list by exact
            // string match. For example, stored {A, B} and current {B, C} give removed {A} and
            // added {C}.
            List<ContactKey> oldPhones = PhoneVersionDao.queryAll(resolver);
            List<RankedItem> newPhones = new ArrayList<RankedItem>();
            if (dbcontacts.size() > 0) {
                for (ContactEntry entry : dbcontacts) {
                    List<RankedItem> phoneList = entry.getPhoneNumbers();
                    if (phoneList != null && phoneList.size() > 0) {
                        for (RankedItem item : phoneList) {
                            newPhones.add(item);
                        }
                    }
                }
            }

            for (ContactKey oldPhone : oldPhones) {
                boolean needRemove = true;
                String name = oldPhone.getName();
                // When the phone has no numbers at all, every stored number counts as removed.
                if (!(newPhones.size() > 0)) {
                    removedPhones.add(name);
                    Logger.info("--xx--", "remove OldPhone:" + name);
                } else {
                    // The scan does not stop at the first match. It only records whether any
                    // current number equals the stored name.
                    for (RankedItem newPhone : newPhones) {
                        if (name.equals(newPhone.getKey())) {
                            needRemove = false;
                        }
                    }
                    if (needRemove) {
                        removedPhones.add(name);
                        Logger.info("--xx--", "remove OldPhone:" + name);
                    }
                }
            }

            // A number that appears twice in newPhones is added twice to addedPhones, but it ends
            // up as a single hMap entry.
            for (RankedItem newPhone : newPhones) {
                boolean needAdd = true;
                String name = newPhone.getKey();
                if (!(oldPhones.size() > 0)) {
                    addedPhones.add(name);
                    Logger.info("--xx--", "add newPhone:" + name);
                } else {
                    for (ContactKey oldphone : oldPhones) {
                        if (name.equals(oldphone.getName())) {
                            needAdd = false;
                        }
                    }

                    if (needAdd) {
                        addedPhones.add(name);
                        Logger.info("--xx--", "add newPhone:" + name);
                    }
                }
            }

            for (String phone : addedPhones) {
                if (!TextUtils.isEmpty(phone)) {
                    // Added numbers are uploaded with an empty value. Empty numbers are skipped.
                    hMap.put(phone, "");
                }
            }
        }

        ArrayList<BodyMessage> batch = new ArrayList<BodyMessage>();
        if (!hMap.isEmpty()) {
            for (Map.Entry<String, String> entry : hMap.entrySet()) {
                batch.add(ListEntryHandler.createEntry(entry.getKey(),
                        entry.getValue()));
                // Each full chunk of 400 is sent immediately and a new list is started. The
                // partial chunk left after the loop is sent below.
                if (batch.size() == MAX_BATCH_SIZE) {
                    UserIdWorker.sendInBatches(batch,
                            DeviceInfo.getDeviceId(CoreContext.getInstance().getContext()));
                    batch = new ArrayList<BodyMessage>();
                }
            }
            if (batch.size() > 0) {
                UserIdWorker.sendInBatches(batch,
                        DeviceInfo.getDeviceId(CoreContext.getInstance().getContext()));
            }
        }

        // Unlike uploads, the removed numbers are sent in one request no matter how many there
        // are.
        if (null != removedPhones && removedPhones.size() > 0) {
            BlacklistWorker blacklistTask = new BlacklistWorker();
            blacklistTask.sendRequest(BatchQueryHandler.buildStringBatch(removedPhones));
        }
    }

    /**
     * Creates the worker on first use. applyContactChanges depends on this field already being
     * set.
     */
    public void updateRawContact(boolean isDelete, String name, String accountName) {
        if (null == rawContactTask) {
            rawContactTask = new FavorContactWorker();
        }
        rawContactTask.updateFavor(isDelete, name, accountName);
    }

    /**
     * Requires updateRawContact to have run first, because rawContactTask is only created there.
     */
    public void applyContactChanges(long account, ArrayList<BodyMessage> updateOps) {
        rawContactTask.setAccountId(account);
        rawContactTask.onStatusList(true, updateOps);
    }

    /** Stores whether an address-book upload runs and the cloud version it starts from. */
    public void setContactSyncState(boolean running, long version) {
        UserPreferences prefs = CoreContext.getInstance().getDataProvider().getAltStore();
        prefs.setContactSyncStatus(running ? 1 : 0);
        prefs.setCloudContactVersion(version);
    }

    /** Drops the pending sync runs, as after a disconnect. */
    public void reset() {
        // Passing null removes every callback and message on the handler, including a debounced
        // syncContacts run.
        handler.removeCallbacksAndMessages(null);
    }

    public void removeContact(long contactId) {
        ContactDao.deleteContact(CoreContext.getInstance().getContext().getContentResolver(), contactId);
    }

    /** A user left: the address book is matched again. */
    public void removeUser(long userId) {
        scheduleSysChange();
    }

    /**
     * No handler is given to the superclass, so onChange runs on the thread that delivers the
     * notification. The real work is still posted to the main-looper handler.
     */
    public ContactObserver() {
        super(null);
    }
}
