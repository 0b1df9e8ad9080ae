package com.dalnetix.client;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;

import java.util.ArrayList;

/**
 * Notification callbacks, bound to a task when AllStarClient.startTask builds its router.
 */
public abstract interface NotifyListener
{
  public abstract void onTextNotify(long fromId, String text, long time);

  public abstract void onDetailNotify(long fromId, String title, String text, long time);

  public abstract void onBatchNotify(int type, long fromId, long toId, ArrayList<BodyMessage> bodies);

  public abstract void onNotifyRemoved(long id);

  public abstract void onNotify(long fromId, long toId, String text);
}
