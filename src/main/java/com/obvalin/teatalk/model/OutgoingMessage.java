/*
 * Holds one message's id, timestamp, payload and flags, and rebuilds a CinMessage from the payload
 * through MessageConverter.buildMessage. getType and getLength derive wire values from the
 * payload. The package-private constructor limits creation to this package, such as
 * MessageFactory.
 */
package com.obvalin.teatalk.model;

import com.dalnetix.broker.handler.FileHandler;
import com.dalnetix.message.Payload;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinRequest;
import com.obvalin.teatalk.messaging.MessageConverter;
import com.obvalin.teatalk.conversation.BasicTransfer;
import com.obvalin.teatalk.conversation.MediaTransfer;

public class OutgoingMessage {
    public long messageId;
    public long timestamp;
    public int mode;
    public Payload info;
    public String content;
    public String fileUrl;
    public boolean flagged;

    OutgoingMessage() {

    }

    public byte[] toBytes(long conversationId) {
        return this.toCinMessage(conversationId).toBytes();
    }

    public CinMessage toCinMessage(long conversationId) {
        // Returns null when info is null, so toBytes needs info to be set.
        CinRequest messageBuffer = info == null ? null : MessageConverter.buildMessage(true, getType(), conversationId, fileUrl, info);
        return messageBuffer;
    }

    public int getType() {
        // A flagged message gives 2 whatever info holds. Otherwise the result is 1 when the
        // payload has long or string values and 0 when it has neither, and info must be non-null.
        return flagged ? 2 : (info.getLongValues() != null || info.getStringValues() != null) ? 1 : 0;
    }

    // Length in bytes of the payload content, by payload status.
    public int getLength() {
        int length = 0;
        // Statuses not listed give 0. Status 0 counts the key's bytes in the platform default
        // charset. For status 8 info must be a BasicTransfer, and for 2 to 6 and 9 a
        // MediaTransfer, or the cast throws ClassCastException.
        switch (info.getStatus()) {
            case 0:
                length = info.getKey().getBytes().length;
                break;

            case 8:
                BasicTransfer resource = (BasicTransfer)info;
                BodyMessage b = FileHandler.buildNamedRecord(resource.getMediaId(), resource.getPath(), resource.getName());
                length = b.getBytes().length;
    
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 2:
                MediaTransfer attach = (MediaTransfer)info;
                length = attach.getFileSize();
                break;

            case 9:
                MediaTransfer file = (MediaTransfer)info;
                BodyMessage fileData = FileHandler.buildDetailEntry(file.getCreatedTime(), file.getModifiedTime(), file.getThumbnailName(), file.getFileSize(), info.getKey());
                // Example: a 1000-byte file whose detail entry encodes to 40 bytes gives 1040.
                length = ((MediaTransfer)info).getFileSize() + fileData.getBytes().length;
                break;
        }
        return length;
    }
}
