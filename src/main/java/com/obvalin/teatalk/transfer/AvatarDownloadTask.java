/*
 * Downloads a user's high-resolution avatar through DownloadTask2, using the avatar key as both
 * the request token and the input to the file path. The expected size is read from a cached int
 * stored under that same key. Failure and completion are each reported to the main process under
 * TYPE_DOWNLOAD_AVATAR_HD with different codes, and each message carries its own copy of the
 * user-id and key bundle.
 */
package com.obvalin.teatalk.transfer;

import android.os.Bundle;

import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class AvatarDownloadTask extends DownloadTask2 {

    private Bundle extras;

    public AvatarDownloadTask(long uid, String avatarKey) {
        url = avatarKey;

        totalSize = CoreContext.getInstance().getDataProvider().getCache()
                .loadInt(avatarKey);
        filePath = AppConfig.getFilePath(uid, avatarKey, false);
        extras = new Bundle();
        extras.putLong("user_id", uid);
        extras.putString("index", avatarKey);
    }

    @Override
    public void onSessionResult(boolean success, String token) {
        super.onSessionResult(success, token);
        if (!success) {
            CoreService.sendToMain("TYPE_DOWNLOAD_AVATAR_HD", 1048580,
                    (Bundle) extras.clone());
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        CoreService.sendToMain("TYPE_DOWNLOAD_AVATAR_HD", 1048579,
                (Bundle) extras.clone());
    }

    /**
     * When the session expires, the task is only unregistered by its token. No avatar notification
     * is sent.
     */
    @Override
    public void onSessionExpired(String resultToken) {
        CoreContext.getInstance().manager.getSessionHandler().removeTask(
                resultToken);
    }
}
