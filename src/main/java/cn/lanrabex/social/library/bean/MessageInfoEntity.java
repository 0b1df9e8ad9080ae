/*
 * Represents one entry in the conversation list: the other user, a type code, an unread count and
 * the conversation object. Equality and hashing use only targetUserId, so a hash set or map holds
 * at most one entry per target user. compareTo orders conversations whose target ids are both
 * above 1 newest last message first, and otherwise by target id.
 */
package cn.lanrabex.social.library.bean;

import cn.lanrabex.social.library.DataCenter.im.message.FaceBaseConversation;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;

//消息的实体类
public class MessageInfoEntity implements Comparable<MessageInfoEntity> {
       
  
      private UserInfo targetUser;

      private int type;
      
      private int unreadMessages;
      
      
      private long targetUserId;
      
      private FaceBaseConversation faceConversation; //联系人对话的实体类；
      
      
	public UserInfo getTargetUser() {
		return targetUser;
	}
	public void setTargetUser(UserInfo targetUser) {
		this.targetUser = targetUser;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
 	public long getTargetUserId() {
		return targetUserId;
	}
 	/***未读消息总共有多少*/
 	 public int getUnreadMessages() {
		return unreadMessages;
	}
 	public void setUnreadMessages(int unreadMessages) {
 		this.unreadMessages = unreadMessages;
 	}
	public void setTargetUserId(long targetUserId) {
		this.targetUserId = targetUserId;
	}
	
	public boolean equals(Object o) {
		MessageInfoEntity entity=(MessageInfoEntity)o;
		return targetUserId==entity.getTargetUserId();
	}
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the way Long.hashCode does, so equal ids always give
		// equal hashes.
		return (int) (targetUserId ^ (targetUserId >>> 32));
	}
 	public FaceBaseConversation getFaceConversation() {
		return faceConversation;
	}
	public void setFaceConversation(FaceBaseConversation faceConversation) {
		this.faceConversation = faceConversation;
	}
	@Override
	public int compareTo(MessageInfoEntity entity) {
 	
		// 两个都是普通会话时按最后一条消息时间排序
		if(getTargetUserId()>1&&entity.getTargetUserId()>1){
 			// Both conversations must be FaceIMConversation instances with a non-null last chat
 			// content, or the casts and calls throw.
 			long otherTime=((FaceIMConversation)(entity.getFaceConversation())).getLastChatContent().getTime();
 			long myTime=((FaceIMConversation)getFaceConversation()).getLastChatContent().getTime();
 			// A larger other time returns 1, which puts the more recent conversation first; for
 			// example, my time 100 against other time 200 returns 1, so the 200 entry sorts ahead.
 			return otherTime>myTime?1:(otherTime<myTime?-1:0);
 		}
 	
 		// When either id is 1 or less, the order falls back to ascending id; for example, ids 1
 		// and 5 give -4, so id 1 comes first.
 		return   (int) (getTargetUserId()-entity.getTargetUserId());
 				
	}
 	
}
