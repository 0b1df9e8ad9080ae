/*
 * Wraps a TopicBean list; topics is null when the JSON lacks the key.
 */
package cn.lanrabex.social.library.bean;

import java.util.List;

/**
 * 热门话题列表
 */
public class TopicList {

	private List<TopicBean> topics;

	public List<TopicBean> getTopics() {
		return topics;
	}

	public void setTopics(List<TopicBean> topics) {
		this.topics = topics;
	}
}
