/*
 * ORMLite table entity for one conversation between a host user and a target user, holding an
 * unread-message counter, a draft text and the last SendIMPushContent. Fields are read and written
 * through plain getters and setters, and the id is generated by the database on insert.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class FaceIMConversation extends FaceBaseConversation {
	private static final long serialVersionUID = 745993381950836195L;
	@DatabaseField(generatedId = true)
	private int _id;
	
	@DatabaseField(columnName = "hostUserId")
	private long hostUserId;
	
	@DatabaseField(columnName = "targetUserId")
	private long targetUserId;
	
	@DatabaseField
	private int newMsgCount = 0;
	
	/**
	 * Kept as a serialized blob inside this row rather than as a foreign key, so the saved copy
	 * does not follow later changes to that message's own row.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private SendIMPushContent  lastChatContent;
	
	@DatabaseField
	private String draftTxt;

	public long getHostUserId() {
		return hostUserId;
	}

	public void setHostUserId(long hostUserId) {
		this.hostUserId = hostUserId;
	}

	public long getTargetUserId() {
		return targetUserId;
	}

	public void setTargetUserId(long targetUserId) {
		this.targetUserId = targetUserId;
	}

	public int getNewMsgCount() {
		return newMsgCount;
	}

	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}

	public SendIMPushContent getLastChatContent() {
		return lastChatContent;
	}

	public void setLastChatContent(SendIMPushContent lastChatContent) {
		this.lastChatContent = lastChatContent;
	}


	public String getDraftTxt() {
		return draftTxt;
	}


	public void setDraftTxt(String draftTxt) {
		this.draftTxt = draftTxt;
	}
	
}
