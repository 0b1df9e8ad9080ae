/*
 * Syncs the phone book with the server in one of two directions chosen by start. An upload sends
 * local contacts as MD5-digested batches of up to 20; a download compares contacts received page
 * by page with the local ones and saves those missing locally. start must be called before run so
 * the direction, sync version and resolver are set. For uploads, loadLocalContacts fills
 * pendingContacts, uploadDigests sends one batch, and onFlagged with success false sends the next
 * batch. For downloads, onResultList gathers entries across pages into downloadedContacts, which
 * run later compares with the local map. finish clears the shared state and posts the result.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.os.Bundle;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.broker.handler.ListHandler;
import com.android.api.d.Logger;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.db.ContactDao;
import com.obvalin.teatalk.contact.ContactEntry;
import com.obvalin.teatalk.contact.ContactPayload;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhoneBookSyncTask extends ListHandler implements ListHandler.ListListener, Runnable
{
    private boolean upload;
    private boolean busy = false;
    private long syncVersion;
    private int totalCount = 0;
    private int downloadedCount = 0;
    private ContentResolver resolver;
    private LinkedList<ContactEntry> pendingContacts;
    /**
     * Keyed by the hex of parameter 1 from each received entry; each list holds every entry
     * sharing that key, so repeated entries are counted.
     */
    private HashMap<String, ArrayList<ContactPayload>> downloadedContacts;

    public PhoneBookSyncTask()
    {
        init(CoreContext.getInstance().listener, this);
    }

    /**
     * 启动任务
     */
    public void start(boolean upload, long syncVersion)
    {
        this.upload = upload;
        // busy is set only for uploads; starting a download leaves it false.
        this.busy = upload;
        this.syncVersion = syncVersion;
        resolver = CoreContext.getInstance().getContext().getContentResolver();
    }

    @Override
    public void run()
    {
        if (upload)
        {
            loadLocalContacts();
            uploadDigests();
        }
        else
        {
            // A download run with nothing collected ends with finish(false, -1) and leaves the
            // local store untouched.
            if (downloadedContacts == null || downloadedContacts.isEmpty())
            {
                finish(false, -1);
                return;
            }

            HashMap<String, ArrayList<ContactPayload>> localResult = ContactSync
                    .loadContactMap(resolver);
            // When loadContactMap returns null, nothing is saved and finish is not called, so no
            // download notification is sent.
            if (localResult != null)
            {
                uploadDiff(localResult);
            }
        }
    }

    private void uploadDiff(HashMap<String, ArrayList<ContactPayload>> localResult)
    {
        List<ContactPayload> result = new ArrayList<ContactPayload>();
        for (Map.Entry<String, ArrayList<ContactPayload>> temp : downloadedContacts.entrySet())
        {
            String key = temp.getKey();
            ArrayList<ContactPayload> value = temp.getValue();
            // Removing the key from localResult matches each key at most once. A key missing
            // locally adds all of its server entries. When the server has 3 entries for a key and
            // the local map has 1, the first 2 server entries are added; an equal or larger local
            // count adds none.
            ArrayList<ContactPayload> value1 = localResult.remove(key);
            if (value1 == null)
            {
                result.addAll(value);
            }
            else
            {
                int value0size = value.size();
                int value1size = value1.size();
                if (value1size < value0size)
                {
                    int value1reduce = value0size - value1size;

                    for (int i = 0; i < value1reduce; i++)
                    {
                        ContactPayload payload = new ContactPayload();
                        payload = value.get(i);
                        if (payload != null)
                        {
                            result.add(payload);
                        }
                    }
                }
            }
        }

        int diff = 0;
        if (!result.isEmpty())
        {
            diff = result.size();
            
            List<ContactEntry> contactList = new ArrayList<ContactEntry>();
            ContactEntry entry;
            for (ContactPayload payload : result)
            {
                entry = new ContactEntry();
                entry.fillFromProtocol(CinMessageParser.parse(payload.data));
                contactList.add(entry);
            }
            
            // Entries with an empty mobile number and no phone numbers are dropped before saving.
            // diff was counted before this filter, so it still includes them.
            for(Iterator<ContactEntry> i = contactList.iterator();i.hasNext();)
            {
                entry = i.next();
                if(entry.getMobileNumber().equals("") && entry.getPhoneNumbers().size() == 0)
                {
                    i.remove();
                    continue;
                }
            }
            ContactDao.saveContacts(resolver, contactList);
        }

        // finish is called with success even when nothing differed, in which case diff is 0.
        finish(true, diff);
    }

    /**
     * 加载本地用户的通讯录
     */
    private void loadLocalContacts()
    {
        Logger.info("PHONEBOOK", "将本地通讯录全部load进内存，并计算md5");
        String audType = CoreContext.getInstance().getDataProvider().getStore().getCountryCode();
        pendingContacts = ContactDao.loadContacts(resolver, audType);
        // totalCount stays fixed for the whole upload. Progress is totalCount minus the queue
        // size; for example, 45 contacts after two batches of 20 report index 40.
        totalCount = pendingContacts.size();
    }

    /**
     * 直接进行向sc上传的操作
     */
    private void uploadDigests()
    {
        // An empty phone book sends code 1048578 and clears busy without calling finish, so the
        // final upload notification is not sent.
        if (totalCount == 0)
        {
            CoreService.sendToMain("NOTIFY_PHONE_BOOK_UPLOAD_PORCESS",
                    1048578);
            busy = false;
            return;
        }
        Bundle extras = new Bundle();
        extras.putInt("index", totalCount - pendingContacts.size());
        extras.putInt("total_count", totalCount);
        CoreService.sendToMain("NOTIFY_PHONE_BOOK_UPLOAD_PORCESS",
                1048577, extras);
        ArrayList<BodyMessage> events = new ArrayList<BodyMessage>();
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // index counts entries in the current batch; the loop stops at 20 entries or when the
            // queue is empty. The flag passed to buildBatchRequest is true once the queue has been
            // emptied.
            int index = 0;// 每笔请求默认放20条
            ContactEntry entry;

            while (true)
            {
                entry = pendingContacts.poll();
                if (entry == null)
                {
                    break;
                }

                byte[] data = entry.toBytes();
                // MessageDigest.digest resets the digest after each call, so every entry's hash
                // covers only its own bytes.
                byte[] digest = md.digest(data);
                events.add(buildEntry(digest, data));

                index++;
                if (index == 20)
                {
                    break;
                }
            }

            sendRequest(buildBatchRequest(pendingContacts.isEmpty(), events));
        }
        catch (Exception e)
        {
            // Any exception while hashing or building and sending the batch ends the upload with
            // finish(false, -1).
            e.printStackTrace();
            finish(false, -1);
        }
    }

    private void finish(boolean success, int counter)
    {
        // Resets the shared fields but keeps upload, which is read next to choose the
        // notification, and downloadedCount.
        busy = false;
        downloadedContacts = null;
        pendingContacts = null;
        syncVersion = 0;
        totalCount = 0;

        if (upload)
        {
            CoreService.sendToMain("NOTIFY_PHONE_BOOK_UPLOAD_PORCESS", success);
        }
        else
        {
            Bundle extras = new Bundle();
            extras.putInt("total_count", counter);
            CoreService.sendToMain("NOTIFY_PHONE_BOOK_DOWNLOAD_PORCESS",
                    1048583, extras);
        }
    }

    // /////////////////////////////////////////////////get diff request start//////////////////////////
    @Override
    public void onResultList(boolean success, int listIndex, long token, ArrayList<BodyMessage> events,
            int total)
    {
        Bundle extras = new Bundle();
        // Only page 0 creates the map and resets the counter, so pages are expected to start at
        // index 0.
        if (listIndex == 0)
        {
            downloadedCount = 0;
            downloadedContacts = new HashMap<String, ArrayList<ContactPayload>>();
            extras.putInt("total_count", total);
        }

        ContactPayload payload;
        for (BodyMessage event : events)
        {
            CinMessage item = CinUtils.decodeMessage(event);
            payload = new ContactPayload();
            payload.data = item.getBody().getValue();
            payload.text = CinUtils.toHex(getBytes(item, (byte)1));

            ArrayList<ContactPayload> existings = downloadedContacts.get(payload.text);
            if (existings == null)
            {
                existings = new ArrayList<ContactPayload>();
                downloadedContacts.put(payload.text, existings);
            }
            existings.add(payload);
        }

        downloadedCount += events.size();
        extras.putInt("index", downloadedCount);
        // On success, the next page is requested with the same syncVersion and progress is posted.
        // Otherwise dataManager.syncContacts is called and code 1048579 is posted.
        if (success)
        {
            sendRequest(buildItemRequest(listIndex + 1, syncVersion));
            CoreService.sendToMain("NOTIFY_PHONE_BOOK_DOWNLOAD_PORCESS",
                    1048577, extras);
        }
        else
        {
            CoreContext.getInstance().dataManager.syncContacts();
            CoreService.sendToMain("NOTIFY_PHONE_BOOK_DOWNLOAD_PORCESS",
                    1048579);
        }
    }

    @Override
    public void onFailure(Transaction transaction)
    {
        finish(false, -1);
    }

    // /////////////////////////////////////////////////get diff request end//////////////////////////

    // //////////////////////////////////////////////// get sync version request start/////////////////
    @Override
    public void onFlagged(boolean success, CinResponse event)
    {
        // On success, finish clears state before the response content is forwarded. On failure,
        // the next batch of digests is uploaded.
        if (success)
        {
            finish(true, -1);
            Bundle extras = new Bundle();
            extras.putByteArray("content", event.getContent());
            CoreService.sendToMain("NOTIFY_PHONE_BOOK_GET_VERSION",
                    1048579, extras);
        }
        else
        {
            uploadDigests();
        }
    }

    @Override
    public void onFlagFailed(Transaction transaction)
    {
        finish(false, -1);
    }

    @Override
    public void onItems(CinResponse result)
    {
        // Forwards the content with the same key and code as a successful onFlagged, but without
        // calling finish.
        Bundle extras = new Bundle();
        extras.putByteArray("content", result.getContent());
        CoreService.sendToMain("NOTIFY_PHONE_BOOK_GET_VERSION",
                1048579, extras);
    }

    @Override
    public void onItemsFailed(Transaction transaction)
    {
        CoreService.sendToMain("NOTIFY_PHONE_BOOK_GET_VERSION",
                1048580);

    }

    // //////////////////////////////////////////////// get sync version request end/////////////////

    public boolean isBusy()
    {
        return busy;
    }
}
