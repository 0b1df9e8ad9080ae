/*
 * Downloads one part of a chat message's MediaTransfer, with kind choosing the url, size and path
 * getters in the same way as FavoriteFileTask. Progress and status go out through
 * MessageDispatcher. Completion either updates the thumbnail status in MessageDao2 and notifies
 * with the saved path (kind 1), or sends message status 3 or an origin-progress notice. resume()
 * reports status 1 after ending the session, and expiry writes status 4 to the thumbnail or file
 * record.
 */
package com.obvalin.teatalk.transfer;

import android.content.ContentResolver;
import android.os.Bundle;

import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.sync.MessageDispatcher;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class MsgFileTask extends DownloadTask2 {

    private MediaTransfer msg;

    private String msgId;

    private int kind;

    public MsgFileTask(String msgId, MediaTransfer msg, int isContact) {
        this.msgId = msgId;
        this.msg = msg;
        this.kind = isContact;

        if (this.kind == 1) {
            url = msg.getThumbnailName();
            totalSize = msg.getFileSize();
            filePath = msg.getLocalPath();
        } else if (this.kind == 2) {
            url = msg.getSourceName();
            totalSize = msg.getFileSize();
            filePath = msg.getRemoteUrl();
        } else if (this.kind == 3) {
            url = msg.getOriginalPath();
            totalSize = msg.getThumbnailSize();
            filePath = msg.getThumbnailUrl();
        }
    }

    @Override
    public void onSessionResult(boolean success, String token) {
        super.onSessionResult(success, token);
        if (success) {

            if (kind == 2) {
                // Kind 2 progress is skipped for messages whose type is 3.
                if (msg.getType() != 3) {
                    MessageDispatcher.notifyTransProcessDefault(msgId,
                            msg.getLabel(), bytesReceived, false);
                }
            } else if (kind == 3) {
                MessageDispatcher.notifyOriginFileProcess(msgId, msg.getLabel(),
                        bytesReceived, -1);
            }

        } else {
            // Any failure sends status 3 for the message, whatever the kind.
            MessageDispatcher.sendStatus(msgId, msg.getLabel(), 3, 0L, false);
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        handleDownloadResult(true, msgId, msg.getLabel(), kind);
    }

    /**
     * onFinished passes msgId as sessionId and the label as messageId, always with success set to
     * true. Kind 3 uses the fields instead of these parameters.
     */
    public void handleDownloadResult(boolean success, String sessionId,
            String messageId, int kind) {
        if (success) {

            if (kind == 1) {

                MessageDao2.updateThumbStatus(CoreContext.getInstance().getContext()
                        .getContentResolver(), 3, sessionId,
                        messageId);
                Bundle bundle = MessageDispatcher.makeMessageBundle(messageId, sessionId);
                bundle.putString("path", filePath);
                CoreService.sendToMain("notify_thumb_receive",
                        1048579, bundle);
            } else if (kind == 2) {
                MessageDispatcher.sendStatus(sessionId, messageId, 3, 0L, false);
            } else if (kind == 3) {
                MessageDispatcher.notifyOriginFileProcess(msgId, msg.getLabel(),
                        bytesReceived, -1);
            }
        } else {

            // On failure, kind 1 writes the same thumbnail status 3 as success does, and every
            // other kind sends status 3.
            if (kind == 1) {
                MessageDao2.updateThumbStatus(CoreContext.getInstance().getContext()
                        .getContentResolver(), 3, sessionId,
                        messageId);
            } else {
                MessageDispatcher.sendStatus(sessionId, messageId, 3, 0L, false);
            }
        }
    }

    @Override
    public void resume() {
        // The logout request goes out first, and then status 1 is reported for the message.
        super.resume();
        MessageDispatcher.sendStatus(msgId, msg.getLabel(), 1, 0L, false);
    }

    @Override
    public void onSessionExpired(String resultToken) {

        ContentResolver resolver = CoreContext.getInstance().getContext()
                .getContentResolver();
        // Kind 1 marks the thumbnail record and every other kind marks the file record, both with
        // status 4.
        if (kind == 1) {
            MessageDao2.updateThumbStatus(resolver, 4, msgId,
                    msg.getLabel());
        } else {
            MessageDao2.updateFileStatus(resolver, 4, msgId,
                    msg.getLabel());
        }
    }
}
