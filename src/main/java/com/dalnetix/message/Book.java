/*
 * Holds a book's descriptive fields and three ranked lists, and receives results through
 * ResultCallback so a caller can fill it in place.
 */
package com.dalnetix.message;

import com.dalnetix.client.MessageCodec.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class Book implements ResultCallback  {
	
	protected String title;
	protected String author;
	protected String publisher;
	protected String coverUrl;
	protected long pageCount;
	/**
	 * The lists start empty, but the setters and setPageLists replace them with the caller's list
	 * objects as given, with no copy made.
	 */
	protected List<RankedItem> pages = new ArrayList<RankedItem>();
	protected List<RankedItem> thumbnails = new ArrayList<RankedItem>();
	protected List<RankedItem> chapters = new ArrayList<RankedItem>();
		
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public long getPageCount() {
		return pageCount;
	}

	public void setPageCount(long pageCount) {
		this.pageCount = pageCount;
	}

	public List<RankedItem> getPages() {
		return pages;
	}

	public void setPages(List<RankedItem> pages) {
		this.pages = pages;
	}

	public List<RankedItem> getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(List<RankedItem> thumbnails) {
		this.thumbnails = thumbnails;
	}

	public List<RankedItem> getChapters() {
		return chapters;
	}

	public void setChapters(List<RankedItem> chapters) {
		this.chapters = chapters;
	}
	
	private int state = 0;
	
	

	@Override
	public void setAuthorAndPublisher(String author, String publisher,
			String s, boolean notify) {
		// Overwrites both fields, including with null.
		this.author = author;
		this.publisher = publisher;
	}

	@Override
	public void setPageLists(List<RankedItem> indexes, List<RankedItem> pages, List<RankedItem> chapters, List<RankedItem> thumbnails, String label) {
		// Stores pages, thumbnails and chapters. A null argument leaves the matching getter
		// returning null instead of an empty list.
		this.pages = pages;
		this.thumbnails = thumbnails;
		this.chapters = chapters;
	}
		
	public void setState(int state) {
		this.state = state;
	}
}
