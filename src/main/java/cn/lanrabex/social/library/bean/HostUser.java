/*
 * Stores the signed-in account as one ORMLite row: id, token, nested profile objects and login
 * details. The nested objects are saved as serialized blobs, and clone gives a shallow copy.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 登录用户，存于 face.db，以 userId 为主键
 */
@DatabaseTable
public class HostUser implements Serializable, Cloneable {

	private static final long serialVersionUID = 2361851093411237719L;

	/**
	 * id = true makes userId the primary key, assigned by code, not generated; it must be set
	 * before saving.
	 */
	@DatabaseField(id = true)
	private long userId;
	@DatabaseField
	private String userToken;
	/**
	 * Stored as a Java-serialized blob, so UserInfo must be Serializable, and changes to its
	 * fields can make older rows unreadable.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private UserInfo userInfo;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ObvalinUser obvalinUser;
	/** 资料是否完整 */
	@DatabaseField
	private int isInfoFull;
	@DatabaseField
	private long timestamp;
	@DatabaseField
	private String mobile;
	/** 1手机 2-4第三方 */
	@DatabaseField
	private int loginType;

	/**
	 * Shallow copy: userInfo and obvalinUser are shared with the original, so editing them through
	 * the copy changes both.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public ObvalinUser getObvalinUser() {
		return obvalinUser;
	}

	public void setObvalinUser(ObvalinUser obvalinUser) {
		this.obvalinUser = obvalinUser;
	}

	public int getIsInfoFull() {
		return isInfoFull;
	}

	public void setIsInfoFull(int isInfoFull) {
		this.isInfoFull = isInfoFull;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}
}
