/*
 * Builds outgoing CIN packets and parses one structured reply into callbacks. The builders wrap
 * strings or RankedItem objects into a CinMessage and serialize it; parseReply walks the reply's
 * headers for four summary fields, then parses each body as a nested message whose header 1 picks
 * which ranked list, or the text, it fills, and parseHandleList turns each body of such a section
 * into a RankedItem.
 */
package com.dalnetix.client;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cache.DateUtils2;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.message.RankedItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageCodec
{
  /**
   * A null or empty name, value or extra is left out rather than sent as an empty header.
   */
  public static CinMessage buildRequest(String name, String value, String extra, boolean flag)
  {
    CinMessage request = new CinMessage((byte)1);
    if (!CinUtils.isNullOrEmpty(name))
      request.addHeader(new CinParameter((byte)1, name));
    if (!CinUtils.isNullOrEmpty(value))
      request.addHeader(new CinParameter((byte)2, value));
    if (!CinUtils.isNullOrEmpty(extra))
      request.addHeader(new CinParameter((byte)3, extra));
    return request;
  }

  /**
   * Returns null, not an empty packet, for a null or empty list; otherwise header 1 holds type and
   * each item becomes one serialized body in list order.
   */
  public static byte[] buildListPacket(int type, List<RankedItem> items)
  {
    if ((items == null) || (items.size() == 0))
      return null;
    CinMessage packet = new CinMessage((byte)1);
    packet.addHeader(new CinParameter((byte)1, type));
    Iterator iterator = items.iterator();
    while (iterator.hasNext()) {
      RankedItem item = (RankedItem)iterator.next();
      packet.addBody(item.toMessage().toBytes());
    }
    byte[] bytes = packet.toBytes();
    return bytes;
  }

  /**
   * Always sends exactly one body beside header 1 set to 5, using an empty string when the keyword
   * is null or empty.
   */
  public static byte[] buildSearchPacket(String keyword)
  {
    CinMessage packet = new CinMessage((byte)26);
    packet.addHeader(new CinParameter((byte)1, 5L));
    if (!CinUtils.isNullOrEmpty(keyword))
      packet.addBody(new BodyMessage(keyword));
    else {
      packet.addBody(new BodyMessage(""));
    }
    return packet.toBytes();
  }

  public static void parseReply(CinMessage message, ResultCallback callback)
  {
    List list1 = new ArrayList();
    List list2 = new ArrayList();
    List list3 = new ArrayList();
    List list4 = new ArrayList();
    String first = "";
    String second = "";
    String time = "";
    boolean flag = false;
    // A repeated header type overwrites the earlier value; unknown types are skipped.
    Iterator iterator = message.getHeaders().iterator();

    while (iterator.hasNext()) {
      CinParameter header = (CinParameter)iterator.next();
      switch (header.getType()) {
      case 1:
        first = header.getString();
        break;
      case 2:
        second = header.getString();
        break;
      case 3:
        try {
          time = DateUtils2.formatTime(header.getLong(), DateUtils2.datePattern);
        }
        catch (Exception ignored) {
          // an unreadable time leaves the field empty
        }
        break;
      case 4:
        // Only the exact value 1 counts as true.
        flag = header.getLong() == 1L;
        break;
      }
    }
    callback.setAuthorAndPublisher(first, second, time, flag);
    String text = "";
    iterator = message.getBodies().iterator();
    while (iterator.hasNext()) {
      BodyMessage body = (BodyMessage)iterator.next();
      CinMessage section = CinMessageParser.parse(body.getData());
      // Sections without header 1 or with a selector outside 1 to 5 are dropped, and a later
      // section with the same selector replaces an earlier one; absent lists stay empty, never
      // null.
      if (section.containsHeader((byte)1)) {
        switch ((int)section.getHeader((byte)1).getLong()) {
        case 1:
          list1 = parseHandleList(section);
          break;
        case 2:
          list2 = parseHandleList(section);
          break;
        case 3:
          list3 = parseHandleList(section);
          break;
        case 4:
          list4 = parseHandleList(section);
          break;
        case 5:
          text = section.getBody().getString();
        }
      }
    }
    // The lists are passed as 1, 2, 4, 3, so the callback's third parameter receives section 4 and
    // its fourth receives section 3.
    callback.setPageLists(list1, list2, list4, list3, text);
  }

  public static List<RankedItem> parseHandleList(CinMessage message)
  {
    ArrayList items = new ArrayList();
    Iterator iterator = message.getBodies().iterator();
    while (iterator.hasNext()) {
      BodyMessage body = (BodyMessage)iterator.next();
      CinMessage section = CinMessageParser.parse(body.getData());
      RankedItem item = new RankedItem(section);
      items.add(item);
    }
    return items;
  }

  public static abstract interface ResultCallback
  {
    public abstract void setAuthorAndPublisher(String first, String second, String time, boolean flag);

    public abstract void setPageLists(List<RankedItem> list1, List<RankedItem> list2, List<RankedItem> list3, List<RankedItem> list4, String text);
  }
}
