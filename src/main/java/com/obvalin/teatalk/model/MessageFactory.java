/*
 * Builds OutgoingMessage objects by parsing raw bytes as a CinMessage and converting them through
 * MessageConverter.parseMessage. The bytes come either from separate arguments or from a Chunk's
 * start, end and data.
 */
package com.obvalin.teatalk.model;

import com.dalnetix.message.Chunk;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.obvalin.teatalk.messaging.MessageConverter;

public class MessageFactory {

    /**
     * start becomes messageId and end becomes timestamp. With null extra, flagged, fileUrl and
     * info stay unset, and label is kept as content.
     */
    public static OutgoingMessage create(String label, long conversationId, long start, long end, byte[] extra, int save) {
        OutgoingMessage msg = new OutgoingMessage();
        msg.messageId = start;
        msg.timestamp = end;
        msg.content = label;
        if (extra != null) {
            CinMessage buffer = CinMessageParser.parse(extra);
            // Header 17 only sets flagged and skips the file URL. Header 11 is read only when
            // header 17 is absent and header 11 holds a value.
            if (buffer.containsHeader((byte) 17)) {
                msg.flagged = true;
            }else if (buffer.hasHeaderValue((byte) 11)) {
                msg.fileUrl = buffer.getHeader((byte) 11).getString();
            }
            msg.info = MessageConverter.parseMessage(false, conversationId, buffer);
        }
        msg.mode = save;
        return msg;
    }

    public static OutgoingMessage create(Chunk chunk, long conversationId, int save) {
        OutgoingMessage msg = new OutgoingMessage();
        msg.messageId = chunk.start;
        msg.timestamp = chunk.end;
        if (chunk.data != null) {
            CinMessage buffer = CinMessageParser.parse(chunk.data);
            if (buffer.containsHeader((byte) 17)) {
                msg.flagged = true;
            }
            else if (buffer.hasHeaderValue((byte) 11)) {
                msg.fileUrl = buffer.getHeader((byte) 11).getString();
            }
            msg.info = MessageConverter.parseMessage(true, conversationId, buffer);
            // Unlike the other overload, content comes from the parsed payload's label, so it
            // stays null when chunk.data is null.
            msg.content = msg.info.getLabel();
        }
        return msg;
    }
}
