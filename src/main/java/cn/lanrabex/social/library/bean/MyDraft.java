/*
 * An ORMLite table entity for a locally saved video draft, holding the owner user id, the cover
 * and video file paths, the save time, the upload status, a new flag, and the topic and tag ids
 * chosen for it. Because @DatabaseTable gives no name, ORMLite derives the table name from the
 * class. The class is also Serializable, so a whole draft object can be passed between components.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class MyDraft implements Serializable {

	private static final long serialVersionUID = -8600452837024124073L;
	/**
	 * The database generates this primary key on insert, so new drafts leave it unset and read it
	 * back after saving.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String coverPath;
	@DatabaseField
	private String videoPath;
	@DatabaseField
	private long saveTime;	//保存时间
	@DatabaseField
	private int uploadStatus;	//视频上传状态
	@DatabaseField
	private int isNew;
	/**
	 * Topic and tag ids are kept as one string each rather than as lists, and any splitting is
	 * left to the caller.
	 */
	@DatabaseField
	private String topicIds;//临时选择生成的话题ID
	@DatabaseField
	private String tagIds;//临时选择生成的标签ID
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getCoverPath() {
		return coverPath;
	}
	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}
	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
	public long getSaveTime() {
		return saveTime;
	}
	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}
	public int getUploadStatus() {
		return uploadStatus;
	}
	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
	public int getIsNew() {
		return isNew;
	}
	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public String getTopicIds() {
		return topicIds;
	}
	public void setTopicIds(String topicIds) {
		this.topicIds = topicIds;
	}
	public String getTagIds() {
		return tagIds;
	}
	public void setTagIds(String tagIds) {
		this.tagIds = tagIds;
	}
	/**
	 * The output omits topicIds and tagIds, so two drafts that differ only in those fields print
	 * the same.
	 */
	@Override
	public String toString() {
		return "MyDraft [_id=" + _id + ", userId=" + userId + ", coverPath="
				+ coverPath + ", videoPath=" + videoPath + ", saveTime="
				+ saveTime + ", uploadStatus=" + uploadStatus + ", isNew="
				+ isNew + "]";
	}
	
	
}
