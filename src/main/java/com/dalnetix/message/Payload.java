/*
 * Base state for a transferable item: counters, range values, flags and two lists of free-form
 * values. Subclasses supply parse and serialize. toBytes and fromBytes give a shared encoding for
 * just the two value lists, with strings as header 11 and longs as header 22. isTerminal and
 * isRunning group the status codes.
 */
package com.dalnetix.message;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

import java.util.ArrayList;

public abstract class Payload {
	protected String label = null;
	protected int count = 0;
	protected int status = 0;
	protected long timestamp = 0;
	protected long size = 0;
	protected long offset = 0;
	protected long length = 0;
	protected long start = 0;
	protected long end = 0;
	protected int priority = 0;
	protected String key = null;
	protected boolean hidden = false;
	protected boolean locked= false;
	protected int retries = 0;
	protected int limit = 0;
	protected boolean dirty = false;
	protected boolean cached = false;
	protected boolean loaded = false;
	/**
	 * Both lists stay null until fromBytes runs, so their getters return null before then.
	 */
	protected ArrayList<Long> longValues;
	protected ArrayList<String> stringValues;
	

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public boolean isTerminal() {
		// Status 9, 2 or 5 is terminal. Each terminal status also counts as running, since
		// isRunning covers 2, 3, 4, 5 and 9.
		return status == 9 || status == 2 || status == 5;
	}

	public ArrayList<Long> getLongValues() {
		return longValues;
	}

	public ArrayList<String> getStringValues() {
		return stringValues;
	}

	public abstract void parse(byte[] bytes);
	
	public abstract byte[] serialize(); 
	
	public byte[] toBytes() {
		// All strings are written before all longs. fromBytes rebuilds each list separately, so
		// the round trip keeps the order within each list.
		CinMessage msg = new CinMessage((byte) 2);
		if (stringValues != null) {
			for (String value: stringValues)
				msg.addHeader(new CinParameter((byte) 11, value));
		}
		if (longValues != null) {
			for (long value: longValues)
				msg.addHeader(new CinParameter((byte) 22, value));
		}
		
		// Returns null instead of an empty encoding when neither list holds values, for example
		// when both are null or empty.
		return (msg.getHeaders().size() == 0) ? null : msg.toBytes();
	}
	
	public void fromBytes(byte[] bytes) {
		// Both lists are replaced with new empty ones before parsing, so earlier values are
		// dropped. A null input leaves them empty, which mirrors toBytes returning null when there
		// are no values.
		stringValues = new ArrayList<String>();
		longValues = new ArrayList<Long>();
		if (bytes != null)
			readFields(CinMessageParser.parse(bytes));
	}

	/**
	 * Appends to the current lists, so they must already exist. Calling this while they are still
	 * null throws NullPointerException as soon as a header 11 or 22 appears.
	 */
	public void readFields(CinMessage msg) {
		for (CinParameter p: msg.getHeaders()) {
			if (p.getType() == 11)
				stringValues.add(p.getString());
			else if (p.getType() == 22)
				longValues.add(p.getLong());
		}
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public boolean isRunning() {
		return status == 2 || status == 9 || status == 3 || status == 5 || status == 4;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

}
