/*
 * Stores metadata for one media item: url, duration, MIME type, size, title, description and
 * flags. toBytes always writes all eight fields as parameters of a CinMessage with type byte 98.
 * parseFrom reads them back from a message that has already been parsed, overwriting only the tags
 * it finds.
 */
package com.obvalin.teatalk.conversation;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

public class TransferRequest {
	

	public String url;
	
	public int duration;
	
	public String mimeType;
	
	public int width;

	public String title;
	
	public int height;

	public String description;	

	public int flags;
	
	public byte[] toBytes() {
        final CinMessage root = new CinMessage((byte)98);

        // Tags 1 to 8 follow the field order here; parseFrom uses the same numbers.
        root.addParameter(new CinParameter((byte)1, url));
        root.addParameter(new CinParameter((byte)2, duration));
        root.addParameter(new CinParameter((byte)3, mimeType));
        root.addParameter(new CinParameter((byte)4, width));
        root.addParameter(new CinParameter((byte)5, title));
        root.addParameter(new CinParameter((byte)6, height));
        root.addParameter(new CinParameter((byte)7, description));
        root.addParameter(new CinParameter((byte)8, flags));
        return root.toBytes();
	}
	
	/**
	 * Fields whose tags are absent keep their values; unknown tags are skipped.
	 */
	public void parseFrom(CinMessage message) {
		for (CinParameter param : message.getParameters()) {
			switch (param.getType()) {
			case 1:
				url = param.getString();
				break;
			case 2:
				// Numeric tags are narrowed from long to int, so large values wrap.
				duration = (int)param.getLong();
				break;
			case 3:
				mimeType = param.getString();
				break;
			case 4:
				width = (int)param.getLong();
				break;				
			case 5:
				title = param.getString();
				break;
			case 6:
				height = (int)param.getLong();
				break;
			case 7:
				description = param.getString();
				break;
			case 8:
				flags = (int)param.getLong();
				break;
			}
		}
	}

	/**
	 * Sets four fields only; width, mimeType, description and flags stay at their defaults of zero
	 * or null.
	 */
	public TransferRequest(String title, int height,
			String url, int duration) {
		super();
		this.title = title;
		this.height = height;
		this.url = url;
		this.duration = duration;
	}

	public TransferRequest() {
	}

}
