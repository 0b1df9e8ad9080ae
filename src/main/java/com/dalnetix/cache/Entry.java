package com.dalnetix.cache;

/**
 * An entry object used to encapsulate a value of generic type in a doubly linked structure for purposes of adding/inserting/removing.
 *
 * @param <K> Type of the stored value
 */
public class Entry<K> {
    /**
     * Package-private so EntryList can link entries. Both links are null after removal.
     */
    Entry<K> prev;
    Entry<K> next;
    EntryList<K> list;

    private K value;

    public Entry(K value) {
        this.value = value;
    }

    public K getValue() {
        return value;
    }
}
