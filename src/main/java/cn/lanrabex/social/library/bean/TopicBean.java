/*
 * An ORMLite topic row that is also Java-serializable, holding the server's topic id, name, image
 * and description.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 话题，存于 discover.db
 */
@DatabaseTable
public class TopicBean implements Serializable {

	private static final long serialVersionUID = 5034461862402219413L;

	/**
	 * Local row key, separate from topicId; saving the same topic twice gives two rows with equal
	 * topicId.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	/**
	 * The id VideoRepeater.clearTopic takes, which it matches as decimal text.
	 */
	@DatabaseField
	private long topicId;
	@DatabaseField
	private String topicName;
	@DatabaseField
	private String topicImg;
	/** 话题描述 */
	@DatabaseField
	private String describes;

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getTopicImg() {
		return topicImg;
	}

	public void setTopicImg(String topicImg) {
		this.topicImg = topicImg;
	}

	public String getDescribes() {
		return describes;
	}

	public void setDescribes(String describes) {
		this.describes = describes;
	}
}
