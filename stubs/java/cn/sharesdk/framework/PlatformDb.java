// Stands in for ShareSDK's store of a platform's signed-in account (no registry serves ShareSDK).
package cn.sharesdk.framework;

public class PlatformDb {
	String userId, token, userName, userIcon;

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}
}
