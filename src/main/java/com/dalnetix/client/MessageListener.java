package com.dalnetix.client;

import com.dalnetix.message.PageEntry;

import java.util.List;

/**
 * Message callbacks. The instance set when AllStarClient.startTask runs goes into that task's
 * MessageRouter. A later setter call reaches only tasks started after it.
 */
public abstract interface MessageListener
{
  public abstract void onCustomData(byte type, List data);

  public abstract void onMessageSent(long id);

  public abstract void onNamedTextMessage(long senderId, long receiverId, String name, byte[] messageId, long sequence, long time, long flags, String text);

  public abstract void onReferenceMessage(long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, long referencedId, long referencedUserId, String text);

  public abstract void onNoticeMessage(long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, String text);

  public abstract void onMessageAcked(long id, byte[] messageId);

  public abstract void onRawMessage(String key, byte[] data);

  public abstract void onShareMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, long targetId, long userId, String title, int type, String url);

  public abstract void onCardMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, long userId, String name, String extra);

  public abstract void onImageMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, PageEntry entry);

  public abstract void onTextMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, String text);

  public abstract void onVoiceMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, String url, int duration, int width, int height);

  public abstract void onFileMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, String url, int size, String name);

  public abstract void onVideoMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, String url, int duration, String thumbnail, String name, int size);

  public abstract void onLinkMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, String url, String title, int type, int width, int height, String thumbnail, int size);

  public abstract void onImagesMessage(boolean outgoing, long senderId, long receiverId, byte[] messageId, long sequence, long time, long flags, List<PageEntry> entries);

  public abstract void onMessageFailed(long id);
}
