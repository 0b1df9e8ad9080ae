/*
 * Groups uploaded parts under a random UUID made at construction, which the upload task passes to
 * the listener's start and progress callbacks.
 */
package com.android.api.c;

import java.util.ArrayList;
import java.util.UUID;

public class UploadItem implements java.io.Serializable, Comparable{

	private String name;
	private int maxRetries = 10;
	private int index = -1;
	private boolean finished = false;
	protected String uuid = null;
	protected int status = -1;

	private boolean cancelled = false;

	protected long totalSize = -1;
	protected long uploadedSize = 0;
	private long timestamp = 0;
	protected ArrayList<FilePart> parts = new ArrayList<FilePart>();

   @Override
	public int compareTo(Object another) {
		return this.compareByName((UploadItem)another);
	}
	

	public UploadItem(){
		this.uuid = UUID.randomUUID().toString();
	}

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * The name comparison is negated, so sorting gives reverse order: for names "a" and "b", "b"
	 * comes first.
	 */
	public int compareByName(UploadItem uploadItem){
		return -this.name.compareTo(uploadItem.getName());
	}
}
