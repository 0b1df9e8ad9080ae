/*
 * Plain holder for one theme entry: strings filled in through setters, plus an icon Bitmap set
 * separately. VideoBeautifyActivity lists these in its grid and uses the id of the tapped entry as
 * the filter name. Each field stays null until its setter runs.
 */
package cn.lanrabex.social.video.beautify.model;

import android.graphics.Bitmap;

/**
 * One item of VideoBeautifyConfig.xml: id, name, type code, icon path, download address, and the
 * icon once loaded.
 */
public class VideoBeautifyTheme {

	private String id;

	private String name;

	private String type;

	private String imagepath;

	private String download;

	/**
	 * The loaded icon is kept apart from imagepath and is null until setImage is called.
	 */
	private Bitmap image;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
