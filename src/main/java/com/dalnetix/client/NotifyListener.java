/*
 * Callback set for friend and topic events: agreed and new friend applications, deletions, new
 * topics, and social messages delivered as a list of raw BodyMessage parts.
 */
package com.dalnetix.client;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;

import java.util.ArrayList;

public abstract interface NotifyListener
{
  public abstract void onFriendApplyAgreed(long userId, String nickName, long timestamp);

  public abstract void onFriendApply(long userId, String nickName, String msg, long timestamp);

  public abstract void onSocialMessage(int type, long userId, long messageId, ArrayList<BodyMessage> messages);

  public abstract void onFriendDeleted(long userId);

  public abstract void onNewTopic(long topicId, long timestamp, String topicName);
}
