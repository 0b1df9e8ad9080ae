/*
 * Stores a media id, a name, a path and a size, writes them as tagged parameters into one
 * CinMessage and reads them back from bytes. Only values that are set are written: positive
 * numbers and non-null strings. Fields left out stay unchanged when the bytes are parsed again.
 */
package com.obvalin.teatalk.conversation;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.message.Payload;

/**
 * 基础转发
 * 
 */
public class BasicTransfer extends Payload {

    /**
     * Written under tag 1, and only when positive.
     */
    protected long mediaId;

    /**
     * Written under tag 6, and only when positive.
     */
    protected long size2;

    protected String name;

    protected String path;

    protected BasicTransfer() {
    }

    @Override
    public byte[] serialize() {
        // A zero inherited status produces null instead of bytes, so callers must handle a null
        // result.
        if (status == 0) {
            return null;
        }

        // The message type byte here is the same one MediaTransfer uses for its root message.
        final CinMessage root = new CinMessage((byte) 2);

        // 基本数据
        if (mediaId > 0) {
            // A zero or negative id is left out, so parsing the result keeps whatever mediaId the
            // target already holds.
            root.addParameter(new CinParameter((byte) 1, mediaId));
        }

        if (name != null) {
            root.addParameter(new CinParameter((byte) 2, name));
        }

        if (path != null) {
            root.addParameter(new CinParameter((byte) 3, path));
        }

        if (size2 > 0) {
            root.addParameter(new CinParameter((byte) 6, size2));
        }

        return root.toBytes();
    }

    @Override
    public void parse(byte[] data) {
        // With null input, every field keeps its current value.
        if (data == null) {
            return;
        }
        // Tags other than 1, 2, 3 and 6 are skipped, and if a tag appears twice the later value
        // wins.
        for (CinParameter prop : CinMessageParser.parse(data).getParameters()) {
            switch (prop.getType()) {
            case 1:
                mediaId = prop.getLong();
                break;
            case 2:
                name = prop.getString();
                break;
            case 3:
                path = prop.getString();
                break;
            case 6:
                size2 = prop.getLong();
                break;
            }
        }
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
