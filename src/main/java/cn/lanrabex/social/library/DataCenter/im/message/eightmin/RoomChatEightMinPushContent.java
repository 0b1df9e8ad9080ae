/*
 * Adds to PushContent a user id, nickname, head image URL and message text.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;

/**
 * 聊天大厅的一条消息
 */
public class RoomChatEightMinPushContent extends PushContent {

	private long userId;
	private String nickName;
	private String headUrl;
	/**
	 * Same fields as EightMinsChatBean minus messageId, deliveryState and direction, so copying a
	 * push into a chat row must set those three separately.
	 */
	private String content;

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
}
