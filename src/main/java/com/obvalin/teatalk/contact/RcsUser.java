/*
 * Holds one user's profile fields and fills them in parseFrom by decoding a CinMessage profile
 * from bytes. Only headers of the six listed types are copied and any other types are skipped.
 * Fields absent from the message keep their earlier values, so parsing into an existing object
 * merges rather than resets. getDisplayName picks the nickname, then the name, then the numeric
 * userId as text.
 */
package com.obvalin.teatalk.contact;

import android.text.TextUtils;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

public class RcsUser {
	private long userId;
	private String name;
	private int status;
	private int type;
	private String remark;
	private String avatarId;
	private String nickname;
	private long updateTime;
	private boolean dirty = false;
	
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getAvatarId() {
		return avatarId;
	}
	public void setAvatarId(String id) {
		this.avatarId = id;
	}
	
	public String getNickname() {
		return this.nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long time) {
		this.updateTime = time;
	}
	/**
	 * Empty strings count as missing. For example, nickname "" and name null with userId 42
	 * returns "42".
	 */
	public String getDisplayName() {
		if (!TextUtils.isEmpty(nickname)) {
			return nickname;
		} else if (!TextUtils.isEmpty(name)) {
			return name;
		} else {
			return String.valueOf(userId);
		}
	}
	
	public void parseFrom(byte[] profile) {
		CinMessage profileMatrix = CinMessageParser.parse(profile);
		// header types 0x41..0x46 carry the profile fields
		for (CinParameter field : profileMatrix.getHeaders()) {
			switch (field.getType()) {
			case 0x41:
				name = field.getStringValue();
				break;
			case 0x42:
				nickname = field.getStringValue();
				break;
			case 0x43:
				remark = field.getStringValue();
				break;
			case 0x44:
				// The long header values are narrowed to int by cast, so values outside int range
				// wrap around.
				type = (int)field.getLongValue();
				break;
			case 0x45:
				status = (int)field.getLongValue();
				break;
			case 0x46:
				avatarId = field.getStringValue();
				break;
			}
		}
	}
}
