package com.dalnetix.cache;

import java.util.HashMap;

/**
 * A thread-safe in-memory cache that keeps its entries in insertion order,
 * so they can be walked from the oldest one onwards.
 */
public class Cache<K, V> {
    private HashMap<K, Entry<V>> map;
    private EntryList<V> entries;

    public Cache() {
        entries = new EntryList<V>();
        map = new HashMap<K, Entry<V>>();
    }

    /**
     * Adds a value to the cache, keyed by the specified key. If the key exists, the old value
     * will be replaced.
     *
     * @param key The key to associate the object with
     * @param val The object to add to the cache
     */
    public synchronized void put(K key, V val) {
        // Each put appends a new entry at the end of the list, so walk order follows put order.
        entries.remove(map.put(key, entries.add(val)));
    }

    /**
     * Removes an object from the cache associated with the specified key.
     *
     * @param key The key of the object to remove
     * @return The entry that was removed, or null if there was none.
     */
    public synchronized Entry<V> remove(K key) {
        Entry<V> cach = map.remove(key);
        // A missing key gives null here, and EntryList.remove returns false for null, so removing
        // an absent key changes nothing.
        entries.remove(cach);
        return cach;
    }

    /**
     * Returns the object keyed by the specified key.
     *
     * @param key The key of the object to return
     * @return The object with the specified key
     */
    public synchronized V get(K key) {
        Entry<V> cach = map.get(key);

        // A missing key and a key mapped to a null value both return null.
        if (cach == null || cach.getValue() == null) {
            return null;
        }

        return cach.getValue();
    }

    /**
     * Rewinds the cursor back to the oldest entry. No entries are removed.
     */
    public void clear() {
        // Call this before walking with evictOldest: the cursor is shared by all callers and
        // otherwise resumes where the last walk stopped.
        entries.rewind();
    }

    /**
     * Advances the cursor and returns the value of the next entry. The entry stays in the cache.
     *
     * @return The value of the next entry, or null if there are no more entries
     */
    public V evictOldest() {
        // Not synchronized on the cache; it relies on EntryList's own lock for the cursor step.
        Entry<V> cach = entries.next();

        if (cach == null || cach.getValue() == null) {
            return null;
        }

        return cach.getValue();
    }

    public long size() {
        return entries.size();
    }
}
