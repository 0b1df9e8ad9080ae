/*
 * Downloads one part of the item at a given position in a TransferBundle, with kind choosing which
 * PageEntry getters supply the url, the size and the path. Notices carry the bundle's label and
 * the position as POSITION. When a kind 1 download finishes, the download for the next position is
 * queued, so the items' first parts download one after another. For example, with 3 items,
 * finishing position 0 queues 1, finishing 1 queues 2, and position 2 (size − 1) ends the chain.
 */
package com.obvalin.teatalk.transfer;

import android.os.Bundle;

import com.dalnetix.message.PageEntry;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.conversation.TransferBundle;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class FavoriteMsgTask extends DownloadTask2 {

    private PageEntry msgInfo;

    private TransferBundle message;

    private int position;

    private int kind;

    public FavoriteMsgTask(int kind, TransferBundle message, int position) {
        this.message = message;
        this.kind = kind;
        this.position = position;
        // The position must be a valid index for getItem, because the constructor reads the entry
        // right away.
        msgInfo = message.getItem(position);

        if (this.kind == 1) {
            url = msgInfo.getThumbPath();
            totalSize = msgInfo.getFileSize();
            filePath = msgInfo.getSourceUrl();
        } else if (this.kind == 2) {
            url = msgInfo.getName();
            // Kind 2 takes its size from getIndex, and kind 3 takes its size from getRotation.
            totalSize = msgInfo.getIndex();
            filePath = msgInfo.getHdUrl();
        } else if (this.kind == 3) {
            url = msgInfo.getCaption();
            totalSize = msgInfo.getRotation();
            filePath = msgInfo.getImageUrl();
        }
    }

    /**
     * Expiry does nothing here: the stream stays open and the url stays registered.
     */
    @Override
    public void onSessionExpired(String resultToken) {

    }

    @Override
    public void onSessionResult(boolean success, String token) {
        super.onSessionResult(success, token);
        if (success) {
            if (kind != 1) {
                Bundle extras = new Bundle();
                extras.putString("message_id", this.message.getLabel());
                extras.putInt("index", bytesReceived);
                extras.putInt("POSITION", position);
                if (kind == 2) {
                    CoreService.sendToMain(
                            "NOTIFY_FAVORITE_MSG_FILE_PROCESS",
                            1048579, extras);
                } else if (kind == 3) {
                    CoreService.sendToMain(
                            "NOTIFY_FAVORITE_MSG_ORIGIN_PROCESS",
                            1048579, extras);
                }
            }
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        sendResult(true, message.getLabel());
    }

    public void sendResult(boolean success, String messageId) {
        if (success) {
            Bundle extras = new Bundle();
            extras.putString("message_id", messageId);
            extras.putInt("POSITION", position);
            if (kind == 1) {

                CoreService.sendToMain(
                        "NOTIFY_FAVORITE_MSG_THUMB_OK",
                        1048579, extras);
                // Only kind 1 continues the chain, and each link starts only after the previous
                // one finishes.
                if (position < (message.getItems().size() - 1)) {
                    CoreContext.getInstance().manager.getSessionHandler()
                            .enqueueFavoriteMsgTask(1, message, position + 1);
                }

            } else if (kind == 2) {
                extras.putInt("status", 3);
                CoreService.sendToMain("NOTIFY_FAVORITE_MSG_FILE_OK",
                        1048579, extras);
            } else if (kind == 3) {
                extras.putInt("index", bytesReceived);
                CoreService.sendToMain(
                        "NOTIFY_FAVORITE_MSG_ORIGIN_PROCESS",
                        1048579, extras);
            }
        }
    }

}
