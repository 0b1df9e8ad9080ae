/*
 * Groups three UserInfo lists, fans, follows and friends; a list absent from the JSON stays null
 * rather than empty.
 */
package cn.lanrabex.social.library.bean;

import java.util.List;

/**
 * 粉丝、关注、好友列表
 */
public class FriendList {

	private List<UserInfo> fans;
	private List<UserInfo> follows;
	private List<UserInfo> friends;

	public List<UserInfo> getFans() {
		return fans;
	}

	public void setFans(List<UserInfo> fans) {
		this.fans = fans;
	}

	public List<UserInfo> getFollows() {
		return follows;
	}

	public void setFollows(List<UserInfo> follows) {
		this.follows = follows;
	}

	public List<UserInfo> getFriends() {
		return friends;
	}

	public void setFriends(List<UserInfo> friends) {
		this.friends = friends;
	}
}
