/*
 * Receives incoming chat messages by kind. AllStarClient hands the registered instance to the
 * MessageRouter it builds for each connection task. Most callbacks begin with the same seven
 * values, b, from, to, label, status, start and offset, followed by fields specific to that kind.
 */
package com.dalnetix.client;

import com.dalnetix.message.PageEntry;

import java.util.List;

public abstract interface MessageListener
{
  public abstract void onTextMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String key);

  public abstract void onRichMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, long fileId, String nickname, String fileName);

  public abstract void onMultimediaMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, long width, long height, String thumbnail, int fileSize, String remoteFileName);

  public abstract void onRemoteMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, PageEntry pageInfo);

  public abstract void onAudioMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String timeFormat, int fileSize, int duration, int voiceDuration);

  public abstract void onImageMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String fileId, int fileSize, String extension);

  public abstract void onCardMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String userId, int messageCount, String displayName, String summary, int fileSize);

  /**
   * Delivers a whole list of PageEntry objects in one callback.
   */
  public abstract void onMessageBatchReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, List<PageEntry> images);

  public abstract void onLocationMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String fileId, String description, int fileSize, int width, int height, String thumbnail, int duration);

  /**
   * Has no leading boolean, puts label fourth after a String status, and follows start with end
   * and sequence.
   */
  public abstract void onSystemMessageReceived(long from, long v, String status, byte[] label, long start, long end, long sequence, String key);

  /**
   * Server notices and conference invites use the shared layout without the leading boolean.
   */
  public abstract void onServerNoticeReceived(long from, long to, byte[] label, long status, long start, long offset, String key);

  public abstract void onConferenceInviteReceived(long from, long to, byte[] label, long status, long start, long offset, long handle, long token, String inviteInfo);

  /**
   * Takes only a status byte and an untyped argument list, with no sender or label.
   */
  public abstract void onEnterpriseNotifyReceived(byte status, List args);

  /**
   * Typing, read and raw-data callbacks carry at most a sender, a label and raw bytes.
   */
  public abstract void onTypingReceived(long from);

  public abstract void onReadReplyReceived(long from);

  public abstract void onReadReceiptReceived(long from, byte[] label);

  public abstract void onRawDataReceived(String label, byte[] sys_msg);
}
