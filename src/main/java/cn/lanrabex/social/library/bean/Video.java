/*
 * Describes one video both as an ORMLite table row and as a Serializable object stored inside
 * other beans. Each column is a plain field with a getter and setter. No method here checks or
 * converts values.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 视频，存于 video.db，也以序列化形式存在 UserInfo 和 VideoAndUser 中
 */
@DatabaseTable
public class Video implements Serializable {

	/**
	 * A fixed serial version keeps already serialized videos readable while the field layout stays
	 * compatible. Changing it makes older serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = -3124672811263482563L;

	/**
	 * This is the row key the database generates on insert. It is separate from the indexed
	 * videoId, and this class gives it no accessor.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField(index = true)
	private int videoId;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String videoUrl;
	@DatabaseField
	private String videoPicUrl;
	@DatabaseField
	private long uploadTime;
	/** 是否名片视频 */
	@DatabaseField
	private int videoIsCard;
	@DatabaseField
	private long videoPlayNum;

	public int getVideoId() {
		return videoId;
	}

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoPicUrl() {
		return videoPicUrl;
	}

	public void setVideoPicUrl(String videoPicUrl) {
		this.videoPicUrl = videoPicUrl;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public int getVideoIsCard() {
		return videoIsCard;
	}

	public void setVideoIsCard(int videoIsCard) {
		this.videoIsCard = videoIsCard;
	}

	public long getVideoPlayNum() {
		return videoPlayNum;
	}

	public void setVideoPlayNum(long videoPlayNum) {
		this.videoPlayNum = videoPlayNum;
	}
}
