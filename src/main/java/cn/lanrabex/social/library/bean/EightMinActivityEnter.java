/*
 * Holds the reply to entering the activity: an int status code, a message string and a chat room
 * id string.
 */
package cn.lanrabex.social.library.bean;

public class EightMinActivityEnter {
	private int activityStat;	//活动状态
	private String activityMessage;
	/**
	 * The room id is a string and stays null unless a setter fills it.
	 */
	private String chatRoomId;
	
	public int getActivityStat() {
		return activityStat;
	}
	public void setActivityStat(int activityStat) {
		this.activityStat = activityStat;
	}
	public String getActivityMessage() {
		return activityMessage;
	}
	public void setActivityMessage(String activityMessage) {
		this.activityMessage = activityMessage;
	}
	public String getChatRoomId() {
		return chatRoomId;
	}
	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}
}
