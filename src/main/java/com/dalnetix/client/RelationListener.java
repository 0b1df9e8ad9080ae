package com.dalnetix.client;

import java.util.List;

/**
 * Relation callbacks. They are bound to a task only when AllStarClient.startTask builds its
 * MessageRouter.
 */
public abstract interface RelationListener
{
  public abstract void onRelationRemoved(String key, long userId);

  public abstract void onRelationStatus(String key, long userId, int status);

  public abstract void onRelationAdded(String key, long userId, long time);

  public abstract void onRelationInfo(String key, long userId, String name, String remark, long groupId, long time, boolean blocked, long version, String extra, int status);

  public abstract void onRelationRequest(String key, long userId, String name, String message, long time, String extra, long groupId, long version, long sequence);

  public abstract void onRelationList(String key, long userId, List<Long> ids);

  public abstract void onFollowResult(String key, long userId, boolean success);

  public abstract void onFollowState(String key, long userId, boolean following, boolean followed);

  public abstract void onRelationUpdated(String key, long userId, long time);

  public abstract void onBlockResult(String key, long userId, boolean success);

  public abstract void onRelationConfirmed(String key, long userId, long time);

  public abstract void onMuteResult(String key, long userId, boolean success);

  public abstract void onRemarkResult(String key, long userId, boolean success);
}
