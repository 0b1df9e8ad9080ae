/*
 * Abstract base for media inputs holding a name, a type and a source URI; this class itself never
 * sets the type, which stays null until setType runs.
 */
package cn.lanrabex.social.video.beautify.template;

import android.net.Uri;

public abstract class Asset {
	
	private String name;
	
	private AssetType type;
	
	private Uri uri;

	public void setName(String name) {
		this.name = name;
	}

	public AssetType getType() {
		return type;
	}
	
	public void setType(AssetType type){
		this.type = type;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

}
