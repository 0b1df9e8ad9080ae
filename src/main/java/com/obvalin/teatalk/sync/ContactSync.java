/*
 * Synchronises the phone's contact book with a server copy, using the hex MD5 of each contact's
 * serialized bytes as its key. initState must be called before run. run either hashes every local
 * contact for a full upload, or compares the phone book with stored hash counts and cloud records
 * and then restores, deletes and queues contacts. sendPending sends at most BATCH_SIZE items per
 * request. Each onStatusSucceeded applies the server's changes, stores the new version and calls
 * sendPending again, so batches chain until both queues are empty; a failure logs a false result
 * and ends the chain.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.dalnetix.broker.handler.ConnectionRequest;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cache.CinUtils;
import com.android.api.d.Logger;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.crash.CrashReporter;
import com.obvalin.teatalk.contact.db.CloudContactDao;
import com.obvalin.teatalk.contact.db.ContactDao;
import com.obvalin.teatalk.contact.db.SysKeyDao;
import com.obvalin.teatalk.contact.ContactEntry;
import com.obvalin.teatalk.contact.ContactPayload;
import com.obvalin.teatalk.preferences.UserPreferences;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map.Entry;

public class ContactSync extends ConnectionRequest implements ConnectionRequest.StatusCallback,
        Runnable {

    /**
     * Cloud records from CloudContactDao grouped by hash; built by buildCacheMap and set to null
     * at the end of applyChanges.
     */
    private HashMap<String, ArrayList<ContactPayload>> cacheRecords;

    /**
     * Phone contacts grouped by hash, so identical contacts share one list.
     */
    private HashMap<String, ArrayList<ContactPayload>> phoneRecords;

    /**
     * Contacts to upload, one request entry per item, so a payload added twice is sent twice.
     */
    private LinkedList<ContactPayload> uploadQueue;

    /**
     * Hashes to send as bare byte messages, one occurrence per copy; sendPending drains this
     * before uploadQueue.
     */
    private LinkedList<String> pendingKeys;

    /**
     * Contacts rebuilt from cloud data, to be written back into the phone book.
     */
    private ArrayList<ContactEntry> pendingUpdates;

    /**
     * Hashes written as SysKey rows, one row per occurrence; set to null once written.
     */
    private ArrayList<String> pendingDeletes;

    private UserPreferences syncState;

    /**
     * Version sent with every list request; replaced by the changeId of each successful reply.
     */
    private long syncVersion;

    private ContentResolver resolver;

    private boolean uploadMode = false;

    /**
     * Public and non-final, so a change applies to every instance and to every batch sent
     * afterward.
     */
    public static int BATCH_SIZE = 200;

    public ContactSync() {
        init(CoreContext.getInstance().listener, this);
        syncState = CoreContext.getInstance().getDataProvider().getAltStore();
        // The stored version is read once here; after that, only onStatusSucceeded changes it.
        syncVersion = syncState.getCloudContactVersionValue();
        resolver = CoreContext.getInstance().getContext()
                .getContentResolver();
    }

    public void initState(boolean uploadState) {
        // Must run before run(): pendingKeys, pendingUpdates and pendingDeletes are created only
        // here, and run uses them in both modes.
        this.uploadMode = uploadState;
        pendingKeys = new LinkedList<String>();
        pendingUpdates = new ArrayList<ContactEntry>();
        pendingDeletes = new ArrayList<String>();
    }

    public void logUploadResult(boolean result) {
        Logger.info("MELMAN", "\u4e0a\u4f20\u5b8c\u6210:result-" + result);
    }

    @Override
    public void run() {
        CrashReporter.installHandler(AppConfig.CRASH_PREFIX + ".crash", "1.0.0");
        Logger.info("MELMAN", "\u5f00\u59cb\u4e0a\u4f20\u901a\u8baf\u5f55");
        if (uploadMode) {
            // Full upload: every local contact goes into uploadQueue and its hash into
            // pendingDeletes, then the SysKey table is rebuilt from those hashes alone.
            CoreContext.getInstance().dataManager.setContactSyncState(true,
                    0L);
            loadLocalContacts();
            SysKeyDao.clearAll(resolver);
            SysKeyDao.bulkInsertKeys(resolver, pendingDeletes);
            pendingDeletes.clear();
            pendingDeletes = null;
        } else {
            phoneRecords = loadContactMap(resolver);
            // A null map means hashing could not run; run returns without sending anything or
            // logging a result.
            if (phoneRecords == null) {
                return;
            }
            // Order matters: diffWithLocal fills pendingKeys, which applyChanges reads, and
            // applyChanges iterates the map that buildCacheMap builds.
            diffWithLocal();
            buildCacheMap();
            applyChanges();
        }
        // Sends only the first batch; later batches follow from onStatusSucceeded.
        sendPending();
    }

    // Queues hashes whose stored count exceeds the current phone book count.
    private void diffWithLocal() {
        Logger.info("MELMAN", "\u6bd4\u5bf9\u672c\u5730\u901a\u8baf\u5f55\u53d8\u5316");
        HashMap<String, Integer> countMap = SysKeyDao.countBySysKey(resolver);
        // With no stored counts, nothing is queued.
        if (countMap.size() == 0) {
            return;
        }

        for (Entry<String, ArrayList<ContactPayload>> entry : phoneRecords
                .entrySet()) {
            String key = entry.getKey();
            int currentCount = entry.getValue().size();
            // Removing matched hashes leaves countMap holding only hashes gone from the phone
            // book. Example: stored 3, phone 1 queues the hash twice; stored 1, phone 3 queues
            // nothing.
            Integer cachedCount = countMap.remove(key);
            if (cachedCount == null) {
                continue;
            }
            if (currentCount < cachedCount.intValue()) {
                for (int i = 0; i < cachedCount.intValue() - currentCount; i++) {
                    pendingKeys.add(key);
                }
            }
        }
        // Every stored occurrence of a vanished hash is queued; for example, a stored count of 2
        // queues it twice.
        for (Entry<String, Integer> entry : countMap.entrySet()) {
            for (int i = 0; i < entry.getValue().intValue(); i++) {
                pendingKeys.add(entry.getKey());
            }
        }
    }

    private void loadLocalContacts() {
        Logger.info("MELMAN", "\u5c06\u672c\u5730\u901a\u8baf\u5f55\u5168\u90e8load\u8fdb\u5185\u5b58\uff0c\u5e76\u8ba1\u7b97md5");
        // Replaces any earlier queue; each non-empty contact yields one payload.
        uploadQueue = new LinkedList<ContactPayload>();
        String phoneNo = CoreContext.getInstance().activeUser.mobileNum;
        LinkedList<ContactEntry> list = ContactDao.queryContacts(resolver, phoneNo);
        ContactPayload payload;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (ContactEntry entry : list) {
                if (entry.isEmpty2()) {
                    continue;
                }
                // A failing entry is logged and skipped so the remaining entries are still read.
                try {
                    payload = new ContactPayload();
                    payload.data = entry.toBytes();
                    // digest() resets the MessageDigest, so one instance serves every entry.
                    byte[] md5 = digest.digest(payload.data);
                    payload.text = CinUtils.toHex(md5);
                    // The contact's user id is kept in timestamp; removeRecord later passes this
                    // value to ContactDao.deleteContact.
                    payload.timestamp = entry.getUserId();
                    queueHashes(payload.text, 1);
                    uploadQueue.add(payload);
                } catch (Exception entryError) {
                    entryError.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Reached when MD5 cannot be created or the loop fails outside an entry; payloads
            // queued before that point stay queued.
            e.printStackTrace();
            logUploadResult(false);
        }
    }

    private void buildCacheMap() {
        cacheRecords = new HashMap<String, ArrayList<ContactPayload>>();
        // Polling empties the queried list while grouping, so each cloud record lands in exactly
        // one hash bucket.
        LinkedList<ContactPayload> list = CloudContactDao.queryAll(resolver);
        for (;;) {
            ContactPayload payload = list.poll();
            if (payload == null) {
                break;
            }
            String hash = payload.text;
            ArrayList<ContactPayload> records = cacheRecords.get(hash);
            if (records == null) {
                records = new ArrayList<ContactPayload>();
                cacheRecords.put(hash, records);
            }
            records.add(payload);
        }
    }

    /**
     * Static and synchronized on the class, so concurrent callers hash the phone book one at a
     * time; returns null only when MD5 cannot be created or logging a bad entry fails.
     */
    public synchronized static HashMap<String, ArrayList<ContactPayload>> loadContactMap(
            ContentResolver resolver) {
        HashMap<String, ArrayList<ContactPayload>> result = new HashMap<String, ArrayList<ContactPayload>>();
        String phoneNo = CoreContext.getInstance().activeUser.mobileNum;
        LinkedList<ContactEntry> list = ContactDao.queryContacts(resolver, phoneNo);
        Logger.info("MELMAN", "读取本地的所有联系人，各数为：" + list.size());
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        ContactPayload payload;
        ContactEntry entry = null;
        // A failing entry is logged and skipped; a failure while logging aborts.
        while (true) {
            try {
                // Entries are polled off the list, so after a caught exception the outer loop
                // resumes with the next entry instead of retrying the failed one.
                while ((entry = list.poll()) != null) {
                    if (entry.isEmpty2()) {
                        continue;
                    }

                    payload = new ContactPayload();
                    payload.data = entry.toBytes();
                    byte[] md5 = digest.digest(payload.data);
                    payload.text = CinUtils.toHex(md5);
                    payload.timestamp = entry.getUserId();

                    ArrayList<ContactPayload> payloads = result.get(payload.text);
                    if (payloads == null) {
                        payloads = new ArrayList<ContactPayload>();
                        result.put(payload.text, payloads);
                    }
                    payloads.add(payload);
                }
                return result;
            } catch (Exception e) {
                try {
                    Logger.info("通讯录数据异常", entry.toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
        }
    }

    // Reconciles cloud records with the phone book and queues uploads, restores and hashes.
    private void applyChanges() {
        // Starts a fresh upload queue, discarding anything queued earlier in this instance.
        uploadQueue = new LinkedList<ContactPayload>();
        for (Entry<String, ArrayList<ContactPayload>> item : cacheRecords
                .entrySet()) {
            String key = item.getKey();
            ArrayList<ContactPayload> records = item.getValue();
            ArrayList<ContactPayload> phones;
            // remove() leaves phoneRecords holding only hashes missing from the cloud, and the
            // final loop uploads those.
            phones = phoneRecords.remove(key);
            if (phones == null) {
                // The hash is gone from the phone: each cloud record not flagged 2 is restored,
                // but each pending occurrence of this hash cancels one record. Example: two
                // restorable records and one pending occurrence restore one contact.
                ArrayList<String> keys = new ArrayList<String>();
                // Works on a copy, so cancelling occurrences here leaves pendingKeys intact for
                // sendPending.
                keys.addAll(pendingKeys);
                for (ContactPayload record : records) {
                    if (record.flags == 2) {
                        continue;
                    }
                    int index = 0;
                    boolean existedKey = false;
                    for (String keyValue : keys) {
                        if (keyValue.equals(key)) {
                            existedKey = true;
                            break;
                        }
                        index++;
                    }
                    if (existedKey) {
                        keys.remove(index);
                        continue;
                    }
                    queueUpdate(record);
                }
                continue;
            }

            int phoneCount = phones.size();
            int deleteCount = 0;
            int updateCount = 0;
            // Flag 1 counts as an update and flag 2 as a delete; other flags count toward neither.
            for (ContactPayload record : records) {
                if (record.flags == 1) {
                    updateCount++;
                } else if (record.flags == 2) {
                    deleteCount++;
                }
            }
            // remains is the phone count minus cloud deletes, floored at 0. Example: phone 3 with
            // flags [1, 2] gives update 1, delete 1 and remains 2, so the upload branch adds
            // phones.get(0) once.
            int remains = phoneCount - deleteCount;
            if (remains < 0) {
                remains = 0;
            }
            // Equal counts delete the first phoneCount - remains phone contacts by stored id; for
            // example, phone 2 with flags [1, 2] deletes one.
            if (remains == updateCount) {
                for (int i = 0; i < phoneCount - remains; i++) {
                    removeRecord(phones.get(i).timestamp);
                }
            } else if (remains > updateCount) {
                for (int i = 0; i < remains - updateCount; i++) {
                    uploadQueue.add(phones.get(0));
                }
            } else if (remains < updateCount) {
                // Fewer phone copies than updates: restores records.get(0) for the shortfall, less
                // one per pending occurrence of this hash; a shortfall of zero or below restores
                // nothing.
                int padding = updateCount - remains;
                for (String keyValue : pendingKeys) {
                    if (keyValue.equals(key)) {
                        padding--;
                    }
                }
                if (padding > 0) {
                    for (int i = 0; i < padding; i++) {
                        queueUpdate(records.get(0));
                    }
                }
            }
            // The hash is recorded remains times whichever branch ran.
            queueHashes(key, remains);
        }

        // For hashes found only on the phone, every contact is uploaded and its hash is recorded
        // once per contact.
        for (Entry<String, ArrayList<ContactPayload>> item : phoneRecords
                .entrySet()) {
            for (ContactPayload record : item.getValue()) {
                uploadQueue.add(record);
            }
            queueHashes(item.getKey(), item.getValue().size());
        }

        // The SysKey table is replaced wholesale; after that the working collections are set to
        // null, leaving only pendingKeys and uploadQueue for sendPending.
        SysKeyDao.clearAll(resolver);
        if (!pendingDeletes.isEmpty()) {
            SysKeyDao.bulkInsertKeys(resolver, pendingDeletes);
            pendingDeletes.clear();
        }
        if (!pendingUpdates.isEmpty()) {
            // Restored contacts go into the phone book first, then their keys go into the SysKey
            // table.
            ContactDao.insertContacts(resolver, pendingUpdates);
            SysKeyDao.bulkInsertSysItems(resolver, pendingUpdates);
            pendingUpdates.clear();
        }
        phoneRecords.clear();
        cacheRecords.clear();
        phoneRecords = null;
        cacheRecords = null;
        pendingDeletes = null;
        pendingUpdates = null;
    }

    private void queueHashes(String hash, int remains) {
        // Appends hash remains times; zero or a negative count adds nothing.
        for (int i = 0; i < remains; i++) {
            pendingDeletes.add(hash);
        }
    }

    private void removeRecord(long recordId) {
        ContactDao.deleteContact(resolver, recordId);
    }

    private void queueUpdate(ContactPayload record) {
        // Rebuilds a contact by parsing the cloud record's stored bytes and tags it with the
        // record's hash; it is written only when applyChanges flushes pendingUpdates.
        ContactEntry entry = new ContactEntry();
        entry.fillFromProtocol(CinMessageParser.parse(record.data));
        entry.setKey(record.text);
        pendingUpdates.add(entry);
    }

    // Sends one batch of pending keys, or else one batch of queued uploads.
    private void sendPending() {
        // Both queues empty or never created counts as finished, and success is logged.
        if ((pendingKeys == null || pendingKeys.isEmpty())
                && (uploadQueue == null || uploadQueue.isEmpty())) {
            logUploadResult(true);
            return;
        }
        ArrayList<BodyMessage> dataEntries = new ArrayList<BodyMessage>();

        // Keys come first and each request carries only one kind. Example with BATCH_SIZE 200: 450
        // keys go out as 200, 200 and 50, and only then do uploads start.
        if (!pendingKeys.isEmpty()) {
            String key;
            int total = 0;
            while (true) {
                key = pendingKeys.poll();
                if (key == null) {
                    break;
                }
                dataEntries.add(ConnectionRequest.buildBytesMessage(CinUtils
                        .fromHex(key)));
                if (++total == BATCH_SIZE) {
                    break;
                }
            }
        } else {
            ContactPayload payload;
            int ct = 0;
            while (true) {
                payload = uploadQueue.poll();
                if (payload == null) {
                    break;
                }
                // Each upload entry pairs the hash bytes with the contact's serialized bytes.
                dataEntries.add(buildPayload(CinUtils.fromHex(payload.text),
                        payload.data));
                if (++ct == BATCH_SIZE) {
                    break;
                }
            }
        }
        // Uses the current syncVersion, which onStatusSucceeded updates before it calls back into
        // this method.
        sendRequest(ConnectionRequest.buildListRequest(syncVersion, dataEntries));

    }

    @Override
    public void onStatusSucceeded(long changeId, ArrayList<BodyMessage> dataEntries) {
        // Header 1 holds a one-byte flag and header 2 the record key. Flag 1 stores the body as a
        // cloud record with flag 1, flag 0 deletes the record by key, and other values are
        // ignored.
        for (BodyMessage e : dataEntries) {

            CinMessage data = CinUtils.decodeMessage(e);
            byte flag = getBytes(data, (byte) 1)[0];
            byte[] sysKey = getBytes(data, (byte) 2);

            String recordKey = CinUtils.toHex(sysKey);
            if (flag == 1) {
                ContentValues values = CloudContactDao.createValues(recordKey,
                        data.getBody().getValue(), 1);
                CloudContactDao.insertValues(
                        resolver, values);
            } else if (flag == 0) {
                CloudContactDao.deleteByCloudKey(
                        resolver, recordKey);
            }
        }
        // The version is saved to both preference values and to the field before sendPending, so
        // the next batch carries it.
        syncState.setServerContactVersion(changeId);
        syncState.setCloudContactVersion(changeId);
        syncVersion = changeId;
        sendPending();
    }

    /**
     * Nothing is sent after this reply, so any queued batches stay unsent.
     */
    @Override
    public void onStatusDenied() {
    }

    @Override
    public void onStatusFailed() {
        // Logs failure; no further sendPending follows, so the remaining batches are not sent.
        logUploadResult(false);
    }

    @Override
    public void onStatusRejected(Transaction t, String reason) {
        logUploadResult(false);
    }

}
