/*
 * Holds one UserInfo under the userInfo key of a response, through a plain getter and setter.
 */
package cn.lanrabex.social.library.bean;

/**
 * 接口返回的 {userInfo:…}
 */
public class UserInfoWrapper {

	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
