/*
 * Callback set for the session layer: incoming and updated messages, sync results, read receipts,
 * connection state, group membership and file transfer data. AllStarClient stores one instance,
 * passes it into the MessageRouter of each new connection task, and returns it from
 * getSessionListener.
 */
package com.dalnetix.client;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.message.Settings2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract interface SessionListener
{
  public abstract void onTextMessage(long sessionId, long userId, String text);

  public abstract void onMediaMessage(long sessionId, long userId, String url, int type, String extra);

  public abstract void onShareMessage(long sessionId, long userId, String title, long targetId, int type, String extra);

  public abstract void onNamedEvent(long sessionId, long userId, String name, String value);

  /**
   * History arrives as a list of raw BodyMessage parts rather than parsed messages.
   */
  public abstract void onHistory(long sessionId, ArrayList<BodyMessage> bodies);

  /**
   * One sync result carries a version with added ids, their messages and removed ids in separate
   * lists.
   */
  public abstract void onSyncResult(long version, List<Long> addedIds, List<CinMessage> messages, List<Long> removedIds);

  public abstract void onReadReceipt(long sessionId, boolean read, long time);

  public abstract void onError(String message);

  public abstract void onKeyValue(String key, String value);

  public abstract void onTriple(String first, String second, String third);

  public abstract void onBinaryData(String key, byte[] data);

  public abstract void onBatchResult(ArrayList<Long> ids, ArrayList<String> names, ArrayList<String> values);

  public abstract void onFlag(boolean flag);

  public abstract void onToggle(boolean enabled, long userId, long time);

  public abstract void onToggleWithData(boolean enabled, long userId, long time, byte[] data);

  /**
   * The toggle family grows from enabled, user and time to variants with raw bytes or a state flag
   * and two strings.
   */
  public abstract void onDetailedToggle(boolean enabled, long userId, boolean state, long time, String name, String extra);

  public abstract void onDisconnected();

  public abstract void onRemoved(long id);

  public abstract void onUpdated(long sessionId, long userId, String text);

  public abstract void onUpdatedDetail(long sessionId, long userId, String name, String value);

  public abstract void onWarning(String message);

  public abstract void onPair(String key, String value);

  public abstract void onBoolChanged(boolean value);

  public abstract void onReset();

  public abstract void onSwitch(boolean enabled);

  public abstract void onRetry();

  public abstract void onContactSwitch(boolean flag);

  public abstract void onClose();

  public abstract void onConnected();

  public abstract void onGroupJoined(long groupId, long userId);

  public abstract void onGroupMemberUpdate(long groupId, long userId, long version, long time);

  /**
   * The two group-info callbacks differ only by the trailing boolean; members map user ids to
   * strings.
   */
  public abstract void onGroupInfo(long groupId, long ownerId, long version, String name, HashMap<Long, String> members);

  public abstract void onGroupInfoDetail(long groupId, long ownerId, long version, String name, HashMap<Long, String> members, boolean flag);

  /**
   * Attendee changes use a list of Settings2 objects instead of the id-to-string map.
   */
  public abstract void onConfAttendeeAddOrDeleteNotify(long groupId, long ownerId, long version, ArrayList<Settings2> members);

  public abstract void onUserLeft(long userId);

  public abstract void onUserStatus(long userId, int status);

  /**
   * File data carries a type, a byte chunk, the session id, and its offset within total.
   */
  public abstract void onFileData(int type, byte[] data, long sessionId, long offset, long total);
}
