/*
 * Holds one eight-minute chat message for display: ids, sender name and head image URL, text, and
 * two int codes, deliveryState and direction, each with a getter and setter.
 */
package cn.lanrabex.social.library.bean;

/**
 * 八分钟聊天大厅的一条消息
 */
public class EightMinsChatBean {

	/**
	 * An int, unlike the long userId, so it holds values only up to Integer.MAX_VALUE.
	 */
	private int messageId;
	private long userId;
	private String nickName;
	private String headUrl;
	private String content;
	private int deliveryState;
	/** 1 为自己发出 */
	private int direction;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getDeliveryState() {
		return deliveryState;
	}

	public void setDeliveryState(int deliveryState) {
		this.deliveryState = deliveryState;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
}
