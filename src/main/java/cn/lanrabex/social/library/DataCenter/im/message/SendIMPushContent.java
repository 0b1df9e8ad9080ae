/*
 * ORMLite table entity for one chat message between a host and a target user, with time,
 * direction, delivery state, send type, text content, video links and a link to its
 * FaceIMConversation. Every field except the database-generated id has a getter and a setter; the
 * id has only a getter. Because it extends PushContent it is also serializable, which
 * FaceIMConversation relies on when it stores its last message as a serialized column.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SendIMPushContent extends PushContent 
{
	private static final long serialVersionUID = 3371404718950552653L;
	
	/**
	 * Assigned by the database on insert; with no setter, a new message keeps 0 here until ORMLite
	 * creates its row.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	@DatabaseField
	private long hostUserId ;
	
	@DatabaseField
	private long targetUserId ;
	
	@DatabaseField
	private long time ;
	@DatabaseField
	private int direction ;
	@DatabaseField
	private int deliveryState;
	@DatabaseField
	private int sendType;
	@DatabaseField
	private String ref ;
	/**
	 * 发送内容 
	 */
	@DatabaseField
	private String content;

	/**
	 * 这个字段为进度条的进度，不存数据库
	 */
	private int percent ;
	@DatabaseField
	private String videoThumUrl;
	
	@DatabaseField
	private String video_url;
	
	/**
	 * Stored as the conversation's generated id; foreignAutoRefresh makes ORMLite load the full
	 * conversation row whenever this message is read, which costs an extra query per message.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private FaceIMConversation conversation;
	
	public int get_id() {
		return _id;
	}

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

	public int getDeliveryState() {
		return deliveryState;
	}

	public void setDeliveryState(int deliveryState) {
		this.deliveryState = deliveryState;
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

	public FaceIMConversation getConversation() {
		return conversation;
	}

	public void setConversation(FaceIMConversation conversation) {
		this.conversation = conversation;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
