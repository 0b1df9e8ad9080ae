/*
 * Converts chat payloads to and from the CinPacket/CinMessage wire form. buildMessage() picks a
 * body entry and a one-byte body type from the payload status, then a request builder from the
 * service type, and adds group parameters. parseMessage() reverses this: it maps the body-type
 * parameter 0x0A back to a status, creates the payload, copies header parameters, and then lets
 * CommandDispatcher call MessageCallback to fill the body fields. The two switches mirror each
 * other, so a status and its body type must be changed in both; getMessageTypeText() gives a label
 * for each status.
 */
package com.obvalin.teatalk.messaging;

import android.content.Context;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.client.CommandDispatcher;
import com.dalnetix.broker.handler.FileHandler;
import com.dalnetix.message.PageEntry;
import com.dalnetix.message.Payload;
import com.obvalin.teatalk.conversation.BasicTransfer;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalk.conversation.TransferBundle;
import com.obvalin.teatalk.conversation.TransferFactory;

import java.util.ArrayList;
import java.util.List;

public class MessageConverter {

    public static CinPacket buildMessage(boolean isGroup, int serviceType, long groupId, String receiver, Payload message) {
        // Status 0 and any unmatched status keep the body type 0x7F, which parseMessage maps back
        // to status 0; an unmatched status also adds no body entry. Example: status 3 gives body
        // type 1 and a stat entry built from the voice fields.
        int type = 0x7F;
        ArrayList<BodyMessage> data = new ArrayList<BodyMessage>();
        switch (message.getStatus()) {
        case 0:
            data.add(FileHandler.wrapString(message.getKey()));
            break;
        case 2:
            // Each case casts the payload to the class its status implies; a payload of any other
            // class with that status throws ClassCastException.
            MediaTransfer extra = (MediaTransfer) message;
            data.add(FileHandler.buildOptionalEntry(extra.getSourceName(), extra.getType(), extra.getFileName(), extra.getThumbnailName(), extra.getFileSize(),
                    extra.getOriginalPath(), extra.getThumbnailSize()));
            type = 0;
            break;
        case 3:
            type = 1;
            extra = (MediaTransfer) message;
            data.add(FileHandler.buildStatEntry(extra.getSourceName(), extra.getType(), extra.getProgressPercent(), extra.getSubtype()));
            break;
        case 4:
            type = 2;
            extra = (MediaTransfer) message;
            data.add(FileHandler.buildSimpleEntry(extra.getSourceName(), extra.getType(), extra.getFileName()));
            break;
        case 5:
            type = 3;
            extra = (MediaTransfer) message;
            data.add(FileHandler.buildSourceEntry(extra.getSourceName(), extra.getType(), extra.getFileName(), extra.getThumbnailName(), extra.getFileSize()));
            break;
        case 6:
            extra = (MediaTransfer) message;
            data.add(FileHandler.buildFullEntry(extra.getKey(), extra.getSourceName(), extra.getType(), (int) extra.getModifiedTime(), (int) extra.getCreatedTime(),
                    extra.getThumbnailName(), extra.getFileSize()));
            type = 4;
            break;
        case 8:
            type = 6;
            BasicTransfer basic = (BasicTransfer) message;
            data.add(FileHandler.buildNamedRecord(basic.getMediaId(), basic.getPath(), basic.getName()));
            break;
        case 9:
            extra = (MediaTransfer) message;
            data.add(FileHandler.buildDetailEntry(extra.getCreatedTime(), extra.getModifiedTime(), extra.getThumbnailName(), extra.getFileSize(), extra.getKey()));
            type = 7;
            break;
        case 10:
            // Status 10 adds one optional entry per page and shares body type 0 with status 2;
            // parseMessage tells them apart by parameter count.
            TransferBundle bundle = (TransferBundle) message;
            for (PageEntry page : bundle.getItems())
                data.add(FileHandler.buildOptionalEntry(page.getName(), page.getIndex(), page.getFilePath(), page.getThumbPath(), page.getFileSize(), page.getCaption(),
                        page.getRotation()));
            type = 0;
            break;
        case 12:
            type = 8;
            data.add(FileHandler.wrapString(message.getKey()));
            break;
        default:
            break;
        }

        CinPacket packet;
        // serviceType 1 uses the bulk builder with groupId and the payload's id lists, 2 uses the
        // upload builder, and any other value builds a file request addressed to receiver.
        if (serviceType == 1) {
            packet = FileHandler.buildBulkRequest(groupId, message.getLongValues(), message.getStringValues(), (byte) type, message.getLabel(), data);
        } else if (serviceType == 2) {
            packet = FileHandler.buildUploadRequest(message.getSize(), (byte) type, message.getLabel(), data);
            // Parameter 0x16 carries the timestamp only when it is positive and differs from
            // groupId; parseMessage reads 0x16 back into the timestamp.
            if (message.getTimestamp() > 0 && message.getTimestamp() != groupId) {
                packet.addParameter(new CinParameter((byte) 0x16, message.getTimestamp()));
            }
        } else {
            packet = FileHandler.buildFileRequest(message.getSize(), receiver, (byte) type, message.getLabel(), data);
        }

        // For groups, parameter 0x01 holds the payload timestamp when count is 1 and groupId
        // otherwise, and 0x06 carries the offset.
        if (isGroup) {
            if (message.getCount() == 1) {
                packet.addParameter(new CinParameter((byte) 0x01, message.getTimestamp()));
            } else {
                packet.addParameter(new CinParameter((byte) 0x01, groupId));
            }
            packet.addParameter(new CinParameter((byte) 0x06, message.getOffset()));
        }
        return packet;
    }

    public static Payload parseMessage(boolean isSend, long groupId, CinMessage message) {
        int type = 10;
        // Parameter 0x05 must be present; its string is the path passed to TransferFactory.
        String receiver = message.getParameter((byte) 0x05).getStringValue();
        // Example: 0x0A = 0x01 gives status 3, and 0x0A = 0x08 gives 12; a missing 0x0A or an
        // unknown value gives 0; 0x00 gives 2 only when the message has exactly one parameter,
        // otherwise status stays 10.
        if (message.getParameter((byte) 0x0A) != null) {
            switch ((int) message.getParameter((byte) 0x0A).getLong()) {
            case 0x00:
                if (message.getParameters().size() == 1) {
                    type = 2;
                }
                break;
            case 0x01:
                type = 3;
                break;
            case 0x02:
                type = 4;
                break;
            case 0x03:
                type = 5;
                break;
            case 0x04:
                type = 6;
                break;
            case 0x06:
                type = 8;
                break;
            case 0x07:
                type = 9;
                break;
            case 0x08:
                type = 12;
                break;
            default:
                type = 0;
                break;
            }
        } else {
            type = 0;
        }

        Payload msg = TransferFactory.createWithPath(type, receiver);

        // Header parameters are copied before dispatchCommand fills the body, so a body callback
        // such as onText overwrites a key set here from 0x01 or 0x02.
        List<CinParameter> parameters = message.getAllParameters();
        for (CinParameter parameter : parameters) {
            switch (parameter.getId()) {
            case 0x01:
                // With 0x11 present, 0x01 is read as a string key and the payload is marked
                // cached; otherwise it is a timestamp, which a 0x16 later in the list replaces.
                if (message.hasParameter((byte) 0x11)) {
                    msg.setKey(parameter.getString());
                    msg.setCached(true);
                } else {
                    msg.setTimestamp(parameter.getLong());
                }
                break;
            case 0x02:
                msg.setKey(parameter.getString());
                break;
            case 0x06:// 偏移
                msg.setOffset(parameter.getLong());
                break;
            case 0x13:
                // Bit 0x10 takes precedence and gives priority 404; otherwise bit 0x08 gives 2 and
                // its absence gives 1. For example flag 0x18 gives 404, 0x08 gives 2 and 0x00
                // gives 1.
                long flag = parameter.getLong();
                if ((flag & 0x0010) != 0) {
                    msg.setPriority(404);
                } else {
                    if ((flag & 0x0008) != 0) {
                        msg.setPriority(2);
                    }
                    if ((flag & 0x0008) == 0) {
                        msg.setPriority(1);
                    }
                }
                break;
            case 0x15:// 开始时间
                msg.setStart(parameter.getLong());
                break;
            case 0x16: // 发送时间
                msg.setTimestamp(parameter.getLong());
                break;
            default:
                break;
            }
        }

        // Count becomes 1 exactly when the timestamp differs from groupId, the same test
        // buildMessage uses to choose the value of parameter 0x01 for groups.
        msg.setCount(msg.getTimestamp() != groupId ? 1 : 0);
        // The callback casts the payload to the class created for the parsed status, so that
        // status must match the body the dispatcher decodes.
        CommandDispatcher.dispatchCommand(message, new MessageCallback(isSend, msg));

        if (message.hasParameter((byte) 0x02)) {
            msg.getSize();
        }
        return msg;
    }

    /**
     * Returns a label name for a payload status, with statuses that share a label grouped
     * together; unknown statuses such as 1, 7 or 11 give null.
     */
    public static String getMessageTypeText(Context context, int type) {
        String text = null;
        switch (type) {
        case 0:
        case 12:
            text = "R.string.general_text";
            break;
        case 2:
        case 10:
            text = "R.string.general_picture";
            break;
        case 3:
            text = "R.string.general_voice";
            break;
        case 4:
            text = "R.string.general_file";
            break;
        case 5:
            text = "R.string.general_video";
            break;
        case 6:
            text = "R.string.general_expression";
            break;
        case 8:
            text = "R.string.general_visitcard";
            break;
        case 9:
            text = "R.string.general_location";
            break;
        default:
            break;
        }
        return text;
    }

    /**
     * Receives the decoded body from CommandDispatcher and writes it into the payload created in
     * parseMessage; isSend is passed on to the URL resolvers.
     */
    static class MessageCallback implements CommandDispatcher.CommandHandler {

        private boolean isSend;
        private Payload message;

        public MessageCallback(boolean isSend, Payload message) {
            this.message = message;
            this.isSend = isSend;
        }

        @Override
        public void onText(String key) {
            message.setKey(key);
        }

        @Override
        public void onCard(long mediaId, String path, String name) {
            BasicTransfer basic = (BasicTransfer) message;
            basic.setMediaId(mediaId);
            basic.setName(name);
            basic.setPath(path);
        }

        @Override
        public void onShare(long modifiedTime, long createdTime, String thumbnail, int size, String key) {
            MediaTransfer media = (MediaTransfer) message;
            media.setModifiedTime(modifiedTime);
            media.setCreatedTime(createdTime);
            media.setThumbnailName(thumbnail);
            media.setFileSize(size);
            media.setKey(key);
            media.resolveLocalPath();
        }

        @Override
        public void onImage(PageEntry entry) {
            MediaTransfer media = (MediaTransfer) message;
            media.setSourceName(entry.getName());
            media.setFileName(entry.getFilePath());
            media.setType(entry.getIndex());
            media.setFileSize(entry.getFileSize());
            media.setThumbnailName(entry.getThumbPath());
            media.setOriginalPath(entry.getCaption());
            media.setThumbnailSize(entry.getRotation());
            media.resolveLocalPath();
            media.resolveRemoteUrl(isSend);
            media.resolveThumbnailUrl();
        }

        @Override
        public void onVoice(String sourceName, int type, int percent, int rate) {
            MediaTransfer media = (MediaTransfer) message;
            media.setSourceName(sourceName);
            media.setType(type);
            media.resolveRemoteUrl(isSend);
            media.setSubtype(rate);
            media.setProgressPercent(percent);
        }

        @Override
        public void onFile(String sourceName, int type, String path) {
            MediaTransfer media = (MediaTransfer) message;
            media.setSourceName(sourceName);
            media.setFileName(path);
            media.setType(type);
            media.resolveRemoteUrl(isSend);
        }

        @Override
        public void onImages(List<PageEntry> items) {
            TransferBundle bundle = (TransferBundle) message;
            // Each page gets an HD url built from the bundle's status and its names, and a local
            // thumbnail path, before it is added to the bundle.
            for (PageEntry item : items) {
                item.setHdUrl(MediaTransfer.buildFilePath(isSend, bundle.getStatus(), item.getName(), item.getFilePath()));
                item.setSourceUrl(MediaTransfer.buildLocalThumbnailPath(item.getThumbPath()));
                bundle.addItem(item);
            }
        }

        @Override
        public void onVideo(String source, int type, String path, String thumb, int size) {
            MediaTransfer media = (MediaTransfer) message;
            media.setSourceName(source);
            media.setFileName(path);
            media.setType(type);
            media.resolveRemoteUrl(isSend);
            media.setThumbnailName(thumb);
            media.setFileSize(size);
            media.resolveLocalPath();
        }

        @Override
        public void onLink(String key, String source, int type, int mt, int ct, String thumb, int size) {
            MediaTransfer media = (MediaTransfer) message;
            media.setSourceName(source);
            media.setType(type);
            media.resolveRemoteUrl(isSend);
            media.setModifiedTime((long) mt);
            media.setCreatedTime((long) ct);
            media.setThumbnailName(thumb);
            media.setFileSize(size);
            media.setKey(key);
        }

        @Override
        public void onNamedText(String key, String name) {
            // The callback's name argument becomes the payload key, and its key argument becomes
            // the name.
            message.setKey(name);
            BasicTransfer basic = (BasicTransfer) message;
            basic.setName(key);
        }

        @Override
        public void onCustomData(byte status, List extra) {

        }

        @Override
        public void onNotice(String note) {

        }

        @Override
        public void onReference(long start, long end, String size) {

        }
    }

}
