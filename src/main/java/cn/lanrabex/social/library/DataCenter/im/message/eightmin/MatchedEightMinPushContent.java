/*
 * Adds to PushContent a String roomId, a long videoInitUserId and a list of UserInfo, all filled
 * through setters.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;
import cn.lanrabex.social.library.bean.UserInfo;

import java.util.List;

/**
 * 匹配成功：房间与房间内用户
 */
public class MatchedEightMinPushContent extends PushContent {

	private String roomId;
	private long videoInitUserId;
	/**
	 * Null, not empty, when the payload has no users key; check before iterating.
	 */
	private List<UserInfo> users;

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public long getVideoInitUserId() {
		return videoInitUserId;
	}

	public void setVideoInitUserId(long videoInitUserId) {
		this.videoInitUserId = videoInitUserId;
	}

	public List<UserInfo> getUsers() {
		return users;
	}

	public void setUsers(List<UserInfo> users) {
		this.users = users;
	}
}
