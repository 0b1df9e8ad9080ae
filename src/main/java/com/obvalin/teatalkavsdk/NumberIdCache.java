package com.obvalin.teatalkavsdk;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton cache mapping mobile numbers to user ids. It is filled only by NOTIFY_NUMBER_TO_ID
 * broadcasts, and entries are never removed.
 */
public class NumberIdCache {

    /**
     * Created eagerly, so the receiver is registered the first time the class is used.
     */
    private static NumberIdCache instance = new NumberIdCache();
    private BroadcastReceiver receiver;
    private HashMap<String, Long> numberToId;
    
    private NumberIdCache() {
        numberToId = new HashMap<String, Long>();
        registerReceiver();
    }
    
    public static NumberIdCache getInstance() {
        return instance;
    }
    
    /**
     * Check if the id exists in cache for every number in numbers
     * @return true if the ids for every number is in cache
     */
    protected boolean allResolvable(List<String> numbers) {
        // An empty list counts as resolvable and returns true.
        for (int i = 0; i < numbers.size(); i++){
            Long id = lookupId(numbers.get(i));
            if (id == null) {
                Trace.T(false + numbers.get(i));
                return false;
            }
        }
        Trace.T(true + numbers.toString());
        return true;
    }
    
    /**
     * Get the ids from cache for every number in numbers.
     * @return the corresponding ids for every number in numbers, or null if one of them is not in cache
     */
    protected List<Long> resolveIds(List<String> numbers) {
        // An empty list yields an empty list, not null.
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < numbers.size(); i++){
            Long id = lookupId(numbers.get(i));
            if (id == null) {
                Trace.T("error " + numbers.get(i));
                return null;
            }
            ids.add(id);
        }
        Trace.T();
        return ids;
    }
    
    /**
     * Get the ids from cache for numbers which are in the cache. 
     * Requests the ids for numbers which are not in cache
     * @return List<Long> if the ids for every number in numbers are in cache
     * return null, if ids for some numbers are not in cache currently
     */
    protected List<Long> resolveKnownIds(List<String> numbers) {
        List<String> sent = new ArrayList<String>();
        sent.addAll(numbers);
        List<Long> ids = new ArrayList<Long>();
        // Removing index i shifts the next element into slot i, so i-- makes the loop read it
        // next. Example: ["a","b"] both cached; "a" is removed, i goes to -1 then 0, and "b" is
        // read.
        for (int i = 0; i < sent.size(); i++){
            Long id = lookupId(sent.get(i));
            if (id != null) {
                ids.add(id);
                sent.remove(i);
                i--;
            }
        }
        // Only the uncached numbers are requested. The method returns null even if some ids were
        // found, so callers wait for NOTIFY_SDK_ID_FETCHED and call again.
        if (!sent.isEmpty()) {
            Trace.T(false + numbers.toString());
            requestIds(sent);
            return null;
        }
        Trace.T(true + numbers.toString());
        return ids;
    }

    String lookupNumber(long id) {
        // The scan is linear. If several numbers share an id, HashMap iteration order decides
        // which number is returned.
        if (numberToId.containsValue(id)) {
            for (Map.Entry<String, Long> e : numberToId.entrySet()) {
                if (e.getValue() == id) {
                    Trace.T(id + " " + e.getKey());
                    return e.getKey();
                }
            }
        }
        Trace.T(id + " null");
        return null;
    }

    void requestNumber(long id) {
        Trace.T(id);
        List<Long> ids = new ArrayList<Long>();
        ids.add(id);
        requestNumbers(ids);
    }

    private Long lookupId(String number) {
        return numberToId.get(number);
    }
    
    private void requestIds(List<String> numbers) {
        Trace.T(numbers.toString());
        RCSAppContext.getInstance().getAidlManager().sendContactNames(numbers);
    }
    
    private void requestNumbers(List<Long> ids) {
        Trace.T(ids);
        RCSAppContext.getInstance().getAidlManager().sendContactIds(ids);
    }
    
    private void registerReceiver() {
        Trace.T();
        if (receiver == null) {
            receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(new DataBroadcast.DataBroadcasterListener() {
                @Override
                public void onReceive(String action, int code, Bundle data) {
                    // The failure code on NOTIFY_NUMBER_TO_ID is passed on unchanged as the
                    // failure code of NOTIFY_SDK_ID_FETCHED.
                    if (action.equals("NOTIFY_NUMBER_TO_ID")) {
                        if (code == 0x100004) {
                            notifyFetchFailed();
                        } else {
                            String[] numbers = data.getStringArray("MOBILE_PHONE");
                            long[] ids = data.getLongArray("user_id");
                            cacheIds(numbers, ids);
                        }
                    }
                }
            });
            IntentFilter filter = new IntentFilter();
            filter.addAction("NOTIFY_NUMBER_TO_ID");
            RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, filter);
        }
    }
    
    final void notifyFetchFailed() {
        Trace.T();
        RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_SDK_ID_FETCHED", 0x100004);
    }
    
    final void cacheIds(String [] numbers, long [] ids) {
        Trace.T();
        // Numbers and ids are paired by index, so ids must be at least as long as numbers. A
        // repeated number keeps the last id.
        for (int i = 0; i < numbers.length; i++){
             numberToId.put(numbers[i], ids[i]);
        }
        // Success is broadcast even when the arrays are empty.
        notifyFetchSucceeded();
    }
    
    private void notifyFetchSucceeded() {
        Trace.T();
        RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_SDK_ID_FETCHED", 0x100003);
    }
    
}
