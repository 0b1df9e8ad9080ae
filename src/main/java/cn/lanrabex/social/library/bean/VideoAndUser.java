/*
 * Pairs one video with its user, and each is stored as a serialized blob field under a generated
 * row id.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class VideoAndUser implements Serializable {

	private static final long serialVersionUID = 9008065824032458638L;

	@DatabaseField(generatedId = true)
	private int _id;
	
	/**
	 * UserInfo is written whole as serialized data, so the row keeps a snapshot of the user rather
	 * than a link to a UserInfo table row.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private UserInfo user;
	
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Video video;

	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	public Video getVideo() {
		return video;
	}

	public void setVideo(Video video) {
		this.video = video;
	}
	
	
	
	
}
