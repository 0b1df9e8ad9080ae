/*
 * Downloads one part of a favourite MediaTransfer, with kind choosing which getters supply the
 * url, the size and the local path. Progress for kinds 2 and 3 is sent with the label as
 * message_id, the byte count as index and POSITION -1. On completion, sendResult sends the kind's
 * final notice. A kind other than 1, 2 or 3 leaves the url and path null, so startDownload reports
 * failure.
 */
package com.obvalin.teatalk.transfer;

import android.os.Bundle;

import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class FavoriteFileTask extends DownloadTask2 {

    private int kind;

    private MediaTransfer favorite;

    public FavoriteFileTask(MediaTransfer favorite, int isContact) {
        this.favorite = favorite;
        this.kind = isContact;

        // In kind 3, the size comes from getThumbnailSize and the path from getThumbnailUrl. These
        // pairings differ from kinds 1 and 2.
        if (this.kind == 1) {
            url = favorite.getThumbnailName();
            totalSize = favorite.getFileSize();
            filePath = favorite.getLocalPath();
        } else if (this.kind == 2) {
            url = favorite.getSourceName();
            totalSize = favorite.getFileSize();
            filePath = favorite.getRemoteUrl();
        } else if (this.kind == 3) {
            url = favorite.getOriginalPath();
            totalSize = favorite.getThumbnailSize();
            filePath = favorite.getThumbnailUrl();
        }
    }

    @Override
    public void onSessionExpired(String resultToken) {
        // Expiry only unregisters the token. The stream is not closed and no notice is sent.
        CoreContext.getInstance().manager.getSessionHandler().removeTask(resultToken);
    }

    @Override
    public void onSessionResult(boolean success, String token) {
        super.onSessionResult(success, token);
        if (success) {
            // Kind 1 reports no intermediate progress, only the completion notice from sendResult.
            if (kind != 1) {
                Bundle extras = new Bundle();
                extras.putString("message_id", this.favorite.getLabel());
                extras.putInt("index", bytesReceived);
                extras.putInt("POSITION", -1);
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
        sendResult(true, favorite.getLabel());
    }

    /**
     * Does nothing when success is false. Kind 2 adds status 3. Kind 3 reuses the progress notice
     * with the final byte count instead of sending a separate completion notice.
     */
    public void sendResult(boolean success, String messageId) {
        if (success) {
            Bundle extras = new Bundle();
            extras.putString("message_id", messageId);
            extras.putInt("POSITION", -1);
            if (kind == 1) {
                CoreService.sendToMain(
                        "NOTIFY_FAVORITE_MSG_THUMB_OK",
                        1048579, extras);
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
