/*
 * Extends FaceBaseConversation with a host user id, a new-message count and the UserInfo of the
 * last like, each held in a field with an unchecked getter and setter.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.FaceBaseConversation;
import cn.lanrabex.social.library.bean.UserInfo;

public class FaceLikeConversation extends FaceBaseConversation {

	private long hostUserId;
	private int newMsgCount;
	private UserInfo lastLikeUserInfo;
	public long getHostUserId() {
		return hostUserId;
	}
	public void setHostUserId(long hostUserId) {
		this.hostUserId = hostUserId;
	}
	public int getNewMsgCount() {
		return newMsgCount;
	}
	/**
	 * Any int is accepted, negatives included.
	 */
	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}
	public UserInfo getLastLikeUserInfo() {
		return lastLikeUserInfo;
	}
	public void setLastLikeUserInfo(UserInfo lastLikeUserInfo) {
		this.lastLikeUserInfo = lastLikeUserInfo;
	}

}
