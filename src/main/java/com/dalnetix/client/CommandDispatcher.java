/*
 * Decodes one incoming chat message into at most one typed callback on a CommandHandler and
 * returns the numeric type it acted on. The type comes from header 10; untyped messages go to
 * onText and return 127. A few types read fields straight from the outer message, while the rest
 * first decode the body into a nested CinMessage whose numbered headers carry the fields. Types
 * without a case produce no callback but still return their number.
 */
package com.dalnetix.client;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.message.PageEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommandDispatcher
{
  public static int dispatchCommand(CinMessage message, CommandHandler handler)
  {
    int type = 127;
    // without a type header the body is handled as plain text
    if (!message.containsHeader((byte)10)) {
      handler.onText(message.getBody().getString());
      return type;
    }
    // The long header is narrowed to int, so only its low 32 bits select the case.
    type = (int)message.getHeader((byte)10).getLong();
    if (type == 0) {
      List<BodyMessage> bodies = message.getBodies();
      // Several bodies mean an album: for example type 0 with three bodies yields three PageEntry
      // objects loaded in body order and one onImages call; a single body falls through to the
      // decoded-body path below.
      if (bodies.size() > 1)
      {
        List<PageEntry> entries = new ArrayList<PageEntry>();
        Iterator<BodyMessage> iterator = bodies.iterator();
        while (iterator.hasNext()) {
          BodyMessage body = iterator.next();
          PageEntry entry = new PageEntry();
          entry.loadFromMessage(body);
          entries.add(entry);
        }
        handler.onImages(entries);
        return type;
      }
    }
    // Quoted-reply fields sit in headers 11, 18 and 22 of the outer message, so the body is not
    // decoded.
    if (type == 51) {
      String text = message.getHeader((byte)11).getString();
      long userId = message.getHeader((byte)18).getLong();
      long messageId = message.getHeader((byte)22).getLong();
      handler.onReference(messageId, userId, text);
      return type;
    }
    // Decoded for every remaining type, including 8 and 50, which then read the outer message
    // instead.
    CinMessage content = CinUtils.decodeMessage(message.getBody());
    switch (type) {
    case 0:
      // onImage fires only when both the URL header 1 and size header 2 exist; otherwise type 0
      // returns with no callback.
      if (content.getHeader((byte)1) != null) {
        String url = content.getHeader((byte)1).getString();
        if (content.getHeader((byte)2) != null) {
          int size = (int)content.getHeader((byte)2).getLong();
          String name = "img.jpg";
          if (content.getHeader((byte)3) != null)
            name = content.getHeader((byte)3).getString();
          String thumbnail = content.getHeader((byte)4).getString();
          int width = (int)content.getHeader((byte)5).getLong();
          String caption;
          int rotation;
          // Caption and rotation travel together: with header 6 present, header 7 is read too;
          // without it they default to null and 0.
          if (content.getHeader((byte)6) != null) {
            caption = content.getHeader((byte)6).getString();
            rotation = (int)content.getHeader((byte)7).getLong();
          } else {
            caption = null;
            rotation = 0;
          }
          PageEntry entry = new PageEntry(url, size, name, thumbnail, width);
          entry.setCaption(caption);
          entry.setRotation(rotation);
          handler.onImage(entry);
        }
      }
      return type;
    case 1:
      String voiceUrl = content.getHeader((byte)1).getString();
      int duration = (int)content.getHeader((byte)2).getLong();
      CinParameter parameter = content.getHeader((byte)4);
      // An absent width is reported as -1 and an absent height as 0.
      int voiceWidth = parameter == null ? -1 : (int)parameter.getLong();
      parameter = content.getHeader((byte)5);
      int voiceHeight = parameter == null ? 0 : (int)parameter.getLong();
      handler.onVoice(voiceUrl, duration, voiceWidth, voiceHeight);
      return type;
    case 2:
      String fileUrl = content.getHeader((byte)1).getString();
      int fileSize = (int)content.getHeader((byte)2).getLong();
      String fileName = content.getHeader((byte)3).getString();
      handler.onFile(fileUrl, fileSize, fileName);
      return type;
    case 3:
      String videoUrl = content.getHeader((byte)1).getString();
      int videoDuration = (int)content.getHeader((byte)2).getLong();
      String videoThumbnail = content.getHeader((byte)3) != null ? content.getHeader((byte)3).getString() : null;
      String videoName = content.getHeader((byte)4).getString();
      int videoSize = (int)content.getHeader((byte)5).getLong();
      handler.onVideo(videoUrl, videoDuration, videoThumbnail, videoName, videoSize);
      return type;
    case 4:
      String linkUrl = content.getHeader((byte)1).getString();
      String title = content.getHeader((byte)2).getString();
      int linkType = (int)content.getHeader((byte)3).getLong();
      // Headers 4 to 7 are optional, defaulting to 0 or null.
      int linkWidth = content.containsHeader((byte)4) ? (int)content.getHeader((byte)4).getLong() : 0;
      int linkHeight = content.containsHeader((byte)5) ? (int)content.getHeader((byte)5).getLong() : 0;
      String linkThumbnail = content.containsHeader((byte)6) ? content.getHeader((byte)6).getString() : null;
      int linkSize = content.containsHeader((byte)7) ? (int)content.getHeader((byte)7).getLong() : 0;
      handler.onLink(linkUrl, title, linkType, linkWidth, linkHeight, linkThumbnail, linkSize);
      return type;
    case 254:
      String key = content.getHeader((byte)10).getString();
      Long id = content.getHeader((byte)22).getLong();
      String value = content.getHeader((byte)23).getString();
      // The list always holds three entries in order: key string, boxed id and value string,
      // passed with type byte 0.
      List data = new ArrayList();
      data.add(key);
      data.add(id);
      data.add(value);
      handler.onCustomData((byte)0, data);
      return type;
    case 7:
      long userId7 = content.getHeader((byte)2).getLong();
      String shareTitle = content.getHeader((byte)3).getString();
      int shareType = (int)content.getHeader((byte)4).getLong();
      String url = content.getHeader((byte)5).getString();
      // Header 1 of the decoded content becomes the first argument, targetId.
      handler.onShare(content.getHeader((byte)1).getLong(), userId7, shareTitle, shareType, url);
      return type;
    case 8:
      String bodyText = message.getBody().getString();
      String textName = message.getHeader((byte)11).getString();
      handler.onNamedText(textName, bodyText);
      return type;
    case 6:
      String cardName = content.getHeader((byte)3).getString();
      String cardExtra = content.getHeader((byte)2).getString();
      long cardUserId = content.getHeader((byte)1).getLong();
      handler.onCard(cardUserId, cardName, cardExtra);
      return type;
    case 50:
      String notice = message.getBody().getString();
      handler.onNotice(notice);
      return type;
    }
    // Types with no case, such as 5, arrive here and return their number with no callback.
    return type;
  }

  /**
   * One callback per message kind; dispatchCommand calls at most one of them per message.
   */
  public static abstract interface CommandHandler
  {
    public abstract void onLink(String url, String title, int type, int width, int height, String thumbnail, int size);

    public abstract void onFile(String url, int size, String name);

    public abstract void onNamedText(String name, String text);

    public abstract void onImage(PageEntry entry);

    public abstract void onReference(long messageId, long userId, String text);

    public abstract void onCard(long userId, String name, String extra);

    public abstract void onVideo(String url, int duration, String thumbnail, String name, int size);

    public abstract void onVoice(String url, int duration, int width, int height);

    public abstract void onShare(long targetId, long userId, String title, int type, String url);

    /**
     * data holds the key, id and value from a type-254 message.
     */
    public abstract void onCustomData(byte type, List data);

    public abstract void onImages(List<PageEntry> entries);

    public abstract void onNotice(String text);

    public abstract void onText(String text);
  }
}
