package com.dalnetix.cache;

/**
 * A doubly linked list of entries with a cursor for walking through them.
 */
public class EntryList<K> {
    private Entry<K> head;
    private Entry<K> tail;
    private Entry<K> cursor;
    private long size;

    public EntryList() {
        // Head and tail are sentinels with null values, so add and remove never meet a null
        // neighbour.
        head = new Entry<K>(null);
        tail = new Entry<K>(null);

        head.next = tail;
        tail.prev = head;

        cursor = head;
        size = 0;
    }

    public synchronized long size() {
        return size;
    }

    /**
     * Adds a entry to the end of the list.
     *
     * @param val Value of the entry
     * @return Entry object created
     */
    public synchronized Entry<K> add(K val) {
        Entry<K> cach = new Entry<K>(val);

        // Shift front
        tail.prev.next = cach;
        cach.prev = tail.prev;

        // Shift end
        tail.prev = cach;
        cach.next = tail;

        // Update
        cach.list = this;
        size++;

        return cach;
    }

    /**
     * Resets the cursor to point back to the head.
     */
    public synchronized void rewind() {
        cursor = head;
    }

    /**
     * Returns the entry after the cursor and moves the cursor onto it.
     *
     * @return Next entry, or null if there are no more entries
     */
    public synchronized Entry<K> next() {
        // The tail sentinel is never returned; reaching it ends the walk.
        if (cursor.next.equals(tail)) {
            return null;
        }

        cursor = cursor.next;
        return cursor;
    }

    /**
     * Removes an entry from the list.
     *
     * @param cach Entry to remove
     * @return True if removed, false otherwise
     */
    public synchronized boolean remove(Entry<K> cach) {
        // next is null once an entry has been removed, so a second remove returns false. The list
        // check stops unlinking an entry that belongs to another list.
        if (cach == null || cach.next == null || cach.list != this) {
            return false;
        }

        // Step the cursor back if it points at the removed entry
        if (cursor.equals(cach)) {
            // Stepping back to the previous entry keeps the following next() on the entry after
            // the removed one, so a walk that removes its current entry skips nothing.
            cursor = cach.prev;
        }

        // Snip
        cach.prev.next = cach.next;
        cach.next.prev = cach.prev;

        // Evict
        cach.prev = null;
        cach.next = null;
        size--;

        return true;
    }
}
