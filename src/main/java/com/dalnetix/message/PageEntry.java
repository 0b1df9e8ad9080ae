/*
 * Holds one page's metadata and converts it to and from the nested message format. buildFields
 * writes the seven core fields as headers 1 to 7, and toMessage appends the URL and size fields as
 * headers 123 to 127 before wrapping the bytes in a body. updateFromMessage reads both groups
 * back. loadFromMessage reads only the core group and leaves the extended fields as they were.
 */
package com.dalnetix.message;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

public class PageEntry {
	private String name;
	private int index;
	private String filePath;
	private String thumbPath;
	private String sourceUrl;
	private String hdUrl;
	private int width = 0;
	private int height = 0;
	private int fileSize;
	private String caption;
	private int rotation;
	private String imageUrl;
	
	public PageEntry() {
		
	}
	
	/**
	 * Caption, rotation, the URLs and the dimensions stay at their defaults, and the thumbUrl
	 * argument is stored as the thumb path.
	 */
	public PageEntry(String name, int index, String filePath, String thumbUrl, int length) {
		this.name = name;
		this.index = index;
		this.filePath = filePath;
		this.thumbPath = thumbUrl;
		this.fileSize = length;		
	}

	public void setHdUrl(String hdUrl) {
		this.hdUrl = hdUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public BodyMessage toMessage() {
		CinMessage m = buildFields();
		// Headers 123 to 127 lie outside the 1 to 7 range that readFields handles, so the core and
		// extended groups never collide.
		m.addHeader(new CinParameter((byte) 127, sourceUrl));
		m.addHeader(new CinParameter((byte) 126, hdUrl));
		m.addHeader(new CinParameter((byte) 125, imageUrl));
		m.addHeader(new CinParameter((byte) 124, height));
		m.addHeader(new CinParameter((byte) 123, width));
		
		return new BodyMessage(m.toBytes());
	}
	
	public void updateFromMessage(BodyMessage m) {
		// Parses the raw bytes directly with CinMessageParser, while loadFromMessage decodes
		// through CinUtils.decodeMessage.
		CinMessage m2 = CinMessageParser.parse(m.getValue());
		readFields(m2);
		
		// A second pass over the same headers picks up the extended fields. readFields skips 123
		// to 127 and this loop skips 1 to 7.
		for (CinParameter p: m2.getHeaders()) {
			switch (p.getType()) {			
			case 123:
				width = (int) p.getLong();
				break;
			case 124:
				height = (int) p.getLong();
				break;
			case 125:
				imageUrl = p.getString();
				break;
			case 126:
				hdUrl = p.getString();
				break;
			case 127:
				sourceUrl = p.getString();
				break;					
			}						
		}
	}
	
	public void loadFromMessage(BodyMessage msg) {
		CinMessage m = CinUtils.decodeMessage(msg);
		readFields(m);
	}

	/**
	 * Numeric headers are narrowed to int, so values outside the int range wrap. Headers not
	 * present leave their fields unchanged.
	 */
	private void readFields(CinMessage msg) {
		for (CinParameter p: msg.getHeaders()) {
			switch (p.getType()) {
			case 1:
				name = p.getString();
				break;
			case 2:
				index = (int) p.getLong();
				break;
			case 3:
				filePath = p.getString();
				break;
			case 4:
				thumbPath = p.getString();
				break;
			case 5:
				fileSize = (int) p.getLong();
				break;			
			case 6:
				caption = p.getString();
				break;
			case 7:
				rotation = (int) p.getLong();
				break;				
			}			
		}
	}

	public String getName() {
		return name;
	}

	public String getHdUrl() {
		return hdUrl;
	}

	public int getIndex() {
		return index;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean hasCaption() {
		// Delegates the null and empty test to CinUtils.isNullOrEmpty.
		return !CinUtils.isNullOrEmpty(caption);
	}

	public String getCaption() {
		return caption;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getRotation() {
		return rotation;
	}
	
	
	private CinMessage buildFields() {
		// Every core field is written, even when it is null or zero, in header order 1 to 7.
		CinMessage msg = new CinMessage((byte) 1);

		msg.addHeader(new CinParameter((byte) 1, name));
		msg.addHeader(new CinParameter((byte) 2, index));
		msg.addHeader(new CinParameter((byte) 3, filePath));
		msg.addHeader(new CinParameter((byte) 4, thumbPath));
		msg.addHeader(new CinParameter((byte) 5, fileSize));
		msg.addHeader(new CinParameter((byte) 6, caption));
		msg.addHeader(new CinParameter((byte) 7, rotation));
		
		return msg;
	}		
}
