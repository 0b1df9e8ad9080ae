/*
 * Holds the serializable result of checking an instant message: the message id, an int allow-send
 * flag, an int sensitive-word flag, the content string, and optional video thumbnail and video
 * URLs. Every member is a plain field with a getter and setter, and the class applies no filtering
 * of its own.
 */
package cn.lanrabex.social.library.bean;

import java.io.Serializable;

public class FilterIMContent implements Serializable {

	private static final long serialVersionUID = -4941238144581720621L;
	
	private long messageId;
	/**
	 * Both flags are ints rather than booleans, so callers compare them against codes instead of
	 * testing true or false.
	 */
	private int allowSend;
	private int hasSensitive;	//是否包含敏感词
	private String content;
	
	/**
	 * The two video URLs stay null unless a setter fills them, as for a message without a video.
	 */
	private String videoThumUrl;	//视屏缩略图	
	private String videoUrl;	//视屏路径
	
	
	
	
	public long getMessageId() {
		return messageId;
	}
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	public int getAllowSend() {
		return allowSend;
	}
	public void setAllowSend(int allowSend) {
		this.allowSend = allowSend;
	}
	public int getHasSensitive() {
		return hasSensitive;
	}
	public void setHasSensitive(int hasSensitive) {
		this.hasSensitive = hasSensitive;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getVideoThumUrl() {
		return videoThumUrl;
	}
	public void setVideoThumUrl(String videoThumUrl) {
		this.videoThumUrl = videoThumUrl;
	}
	public String getVideoUrl() {
		return videoUrl;
	}
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	

}
