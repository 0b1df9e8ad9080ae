/*
 * Keeps favourite-contact marks in a local sync table and pushes unsynced ones to the server as a
 * status list. updateFavor changes a contact's rows locally, posts NOTIFY_CONTACT_FAVOR_CHANGE
 * and, when the contact-sync setting is on, calls syncFavors, which encodes every unsynced row and
 * sends them in one request. onStatusList collects the server's list into pendingFavors, merges it
 * into the table in reloadFavors and then syncs again, while onStatusId cleans up after a sync and
 * stores the returned version.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnetix.broker.handler.StatusHandler;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.db.ContactSyncDao;
import com.obvalin.teatalk.contact.ContactSource;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FavorContactWorker extends StatusHandler implements StatusHandler.StatusCallback {
    /**
     * Rows grouped by their title, rebuilt from the whole table on each reloadFavors call.
     */
    private HashMap<String, ArrayList<ContactSource>> favorMap;

    /**
     * Server entries from the last successful onStatusList, keyed by hex contact key with the
     * listed targets as values.
     */
    private HashMap<String, ArrayList<String>> pendingFavors = new HashMap<String, ArrayList<String>>();

    /**
     * Set by setAccountId or by onStatusId, and saved as the favourite-contact version by
     * requestFavorSync.
     */
    private long accountId = 0;

    private ContentResolver resolver;

    public FavorContactWorker() {
        init(CoreContext.getInstance().listener, this);
        resolver = CoreContext.getInstance().getContext().getContentResolver();
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void updateFavor(boolean isFavor, String key, String target) {
        ArrayList<ContactSource> sources = ContactSyncDao.queryByContactKey(resolver, key);
        // An empty target makes every row of the key match.
        boolean matchAll = TextUtils.isEmpty(target);
        if (isFavor) {
            for (ContactSource source : sources) {
                if (matchAll || (!TextUtils.isEmpty(source.content) && source.content.equals(target))) {
                    // The first matching row at level 1 is set to 3 and the loop stops, so later
                    // level-2 rows are kept; level-2 rows met before it are deleted.
                    if (source.level == 1) {
                        ContactSyncDao.updateSyncStatus(resolver, source.kind, 3);
                        break;
                    }
                    if (source.level == 2) {
                        ContactSyncDao.deleteById(resolver, source.kind);
                    }
                }
            }

        } else {
            // Stays true only when no row matched; then a row at level 2 is inserted for the key
            // and target.
            boolean matchedNothing = true;
            for (ContactSource source : sources) {
                if (matchAll || (!TextUtils.isEmpty(source.content) && source.content.equals(target))) {
                    if (source.level == 3) {
                        ContactSyncDao.updateSyncStatus(resolver, source.kind, 1);
                        matchedNothing = false;
                        break;
                    }
                    matchedNothing = false;
                }
            }
            if (matchedNothing) {
                ContactSyncDao.insertSync(resolver, key, target, 2);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putString("phone_number", target);
        // type is 0 when favouring and 1 when removing.
        bundle.putInt("type", isFavor ? 0 : 1);
        CoreService.sendToMain("NOTIFY_CONTACT_FAVOR_CHANGE", 1048579, bundle);

        if (CoreContext.getInstance().getDataProvider().getAltStore().isSyncContactSetting()) {
            syncFavors();
        }
    }

    public void reloadFavors() {
        ArrayList<ContactSource> sources;
        favorMap = new HashMap<String, ArrayList<ContactSource>>();
        sources = new ArrayList<ContactSource>(ContactSyncDao.queryAll(resolver));
        for (ContactSource source : sources) {
            ArrayList<ContactSource> favors = favorMap.get(source.title);
            if (favors == null) {
                favors = new ArrayList<ContactSource>();
                favorMap.put(source.title, favors);
            }
            favors.add(source);
        }
        for (Map.Entry<String, ArrayList<String>> e : pendingFavors.entrySet()) {
            String key = e.getKey();
            // A key with no local rows gets every target inserted at level 1.
            sources = favorMap.get(key);
            if (sources == null) {
                for (String target : e.getValue()) {
                    ContactSyncDao.insertSync(resolver, key, target, 1);
                }
            } else {
                for (String target : e.getValue()) {
                    // every stored entry of the contact is compared until one matches
                    Iterator<ContactSource> iterator = sources.iterator();
                    ContactSource source;
                    boolean matched = false;
                    while (!matched && iterator.hasNext()) {
                        source = iterator.next();
                        // A row whose content equals the target is set to level 1; if none does,
                        // the target is inserted at level 1 below.
                        if (source.content != null && source.content.equals(target)) {
                            ContactSyncDao.updateSyncStatus(resolver, source.kind, 1);
                            matched = true;
                        }
                    }
                    if (!matched) {
                        ContactSyncDao.insertSync(resolver, key, target, 1);
                    }
                }
            }
        }
    }

    public void syncFavors() {
        ArrayList<BodyMessage> messages = new ArrayList<BodyMessage>();
        ArrayList<ContactSource> sources = ContactSyncDao.queryUnsynced(resolver);
        // With nothing unsynced the version is saved at once, but an empty status list is still
        // built and sent below.
        if (sources.isEmpty()) {
            requestFavorSync(true);
        }
        for (ContactSource source : sources) {
            CinMessage m = new CinMessage((byte) 26);
            // Level 2 is sent as header 1 with value 1 and level 3 with value 0; rows at other
            // levels go without header 1.
            if (source.level == 2) {
                m.addHeader(new CinParameter((byte) 1, 1L));
            } else if (source.level == 3) {
                m.addHeader(new CinParameter((byte) 1, 0L));
            }
            m.addHeader(new CinParameter((byte) 2, source.title));
            if (!TextUtils.isEmpty(source.content)) {
                m.addHeader(new CinParameter((byte) 3, source.content));
            }
            messages.add(new BodyMessage(m.toBytes()));
        }
        CinPacket request = createStatusList(messages);
        sendRequest(request);
    }

    private void requestFavorSync(boolean success) {
        CoreContext.getInstance().getDataProvider().getAltStore()
                .setFavoriteContactVersion(accountId);
    }

    @Override
    public void onStatusId(boolean success, long serveVersion) {
        if (success) {
            // The server version replaces accountId so requestFavorSync below saves it; on failure
            // the earlier accountId is saved instead.
            this.accountId = serveVersion;
            // The table is cleaned up before the 1048581 post, so listeners read it in its updated
            // state.
            ContactSyncDao.deleteSynced(resolver);
            ContactSyncDao.markRetryingPending(resolver);
            CoreService.sendToMain("NOTIFY_CONTACT_FAVOR_CHANGE", 1048581);
        }
        requestFavorSync(success);
    }

    @Override
    public void onStatusList(boolean success, ArrayList<BodyMessage> statuses) {
        if (success) {
            // A new map replaces the old one, so only this response's entries are merged by
            // reloadFavors.
            pendingFavors = new HashMap<String, ArrayList<String>>();
            for (BodyMessage message : statuses) {
                CinMessage header = CinUtils.decodeMessage(message);
                String key = CinUtils.toHex(getBytes(header, (byte) 1));
                String tag = getString(header, (byte) 2);
                ArrayList<String> tags = pendingFavors.get(key);
                if (tags == null) {
                    tags = new ArrayList<String>();
                    pendingFavors.put(key, tags);
                }
                tags.add(tag);
            }

            // reloadFavors runs first so the merged rows are in the table when syncFavors queries
            // for unsynced ones.
            reloadFavors();
            syncFavors();
        }
    }
}
