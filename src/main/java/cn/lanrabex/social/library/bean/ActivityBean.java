/*
 * Pairs a Video with a topicIds string that VideoRepeater.clearTopic searches for topic ids as
 * text.
 */
package cn.lanrabex.social.library.bean;

/**
 * 刚上传的参与话题/标签的视频
 */
public class ActivityBean {

	private String topicIds;
	private Video video;

	public String getTopicIds() {
		return topicIds;
	}

	public void setTopicIds(String topicIds) {
		this.topicIds = topicIds;
	}

	public Video getVideo() {
		return video;
	}

	public void setVideo(Video video) {
		this.video = video;
	}
}
