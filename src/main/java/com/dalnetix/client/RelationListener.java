/*
 * Callbacks for session membership and audio/video call events, registered on AllStarClient and
 * passed into each connection's MessageRouter. Every method takes a key string first, then ids and
 * event details.
 */
package com.dalnetix.client;

import java.util.List;

public abstract interface RelationListener
{
  public abstract void onSessionDeleted(String key, long v);

  public abstract void onInviteeBusy(String avSessionKey, long peerId, int errorCode);

  public abstract void onMemberKicked(String key, long keep, long extras);

  public abstract void onAvInvited(String avSessionKey, long peerId, String mobilePhone, String inviteInfo, long token, long presenceType, boolean isAnonymous, long extra, String address, int callType);

  public abstract void onWaitedSession(String key, long from, String v1, String v2, long timeStart, String timeBegin, long timeEnd, long timeChina, long timetheStandardTimePuttingEnd);

  /**
   * The invitee list arrives whole, paired with its version number.
   */
  public abstract void onAllInvitedUsers(String avSessionKey, long invitedVersion, List<Long> invitees);

  public abstract void onAudioVideoSwitch(String key, long value, boolean keep);

  /**
   * The result and state callbacks report success as a boolean for one peer.
   */
  public abstract void onAudioVideoSwitchResult(String avSessionKey, long peerId, boolean isSuccess, boolean isAudio);

  public abstract void onUserEntered(String key, long userId, long flags);

  public abstract void onAudioStateChanged(String avSessionKey, long peerId, boolean isSucceeded);

  public abstract void onPackageCountSent(String key, long v, long packages);

  public abstract void onKeepRestoreSession(String avSessionKey, long peerId, boolean isSucceeded);

  public abstract void onVideoStateChanged(String avSessionKey, long peerId, boolean isSucceeded);
}
