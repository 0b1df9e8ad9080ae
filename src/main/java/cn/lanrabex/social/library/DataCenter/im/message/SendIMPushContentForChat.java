/*
 * Describes one outgoing chat message as a PushContent: host and target user ids, a time,
 * direction and send type codes, text, video links and a structured Ref. Every field has a getter
 * and setter, so fastjson can read and write it by property name.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

import cn.lanrabex.social.library.bean.Ref;

/**
 * 发出的聊天消息，ref 为对象（SendIMPushContent 中为 JSON 字符串）
 */
public class SendIMPushContentForChat extends PushContent {

	private static final long serialVersionUID = -6604284786227406181L;

	private long hostUserId;
	private long targetUserId;
	private long time;
	private int direction;
	private int sendType;
	private String content;
	private String videoThumUrl;
	/**
	 * fastjson takes the key video_url from the getter's name, so renaming the accessor changes
	 * the JSON key.
	 */
	private String video_url;
	/**
	 * Parsed as a nested object, together with its RefData and Video.
	 */
	private Ref ref;

	public long getHostUserId() {
		return hostUserId;
	}

	public void setHostUserId(long hostUserId) {
		this.hostUserId = hostUserId;
	}

	public long getTargetUserId() {
		return targetUserId;
	}

	public void setTargetUserId(long targetUserId) {
		this.targetUserId = targetUserId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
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

	public String getVideo_url() {
		return video_url;
	}

	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}

	public Ref getRef() {
		return ref;
	}

	public void setRef(Ref ref) {
		this.ref = ref;
	}
}
