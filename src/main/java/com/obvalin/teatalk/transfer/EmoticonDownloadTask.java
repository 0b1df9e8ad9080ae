/*
 * Downloads emoticon-related files, with kind deciding both where the file goes and which
 * notifications are sent. An explicit savePath overrides the path that kind would give. Kinds 1
 * and 4 use the user's png or jpg path, kind 2 a zip in the emoticon directory, and kind 5 a file
 * in the single-emoticon directory. Any other kind gets no path unless one is given, and
 * startDownload then reports failure. Progress is reported for kinds 2 and 5. Failures update
 * database status for kinds 2 and 5, and a finished kind 2 download starts an install thread on
 * the saved file.
 */
package com.obvalin.teatalk.transfer;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;

import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.EmoticonDao;
import com.obvalin.teatalk.database.dao.EmoticonPackageDao;
import com.obvalin.teatalk.model.UserInfo2;
import com.obvalin.teatalk.messaging.EmojiInstallThread;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class EmoticonDownloadTask extends DownloadTask2 {

    private Bundle extras;

    private int kind;

    private long userId;

    public EmoticonDownloadTask(int kind, long uid, String fileKey, int totalSize,
            String savePath) {
        url = fileKey;
        this.totalSize = totalSize;
        this.kind = kind;

        // When resolveInDir rejects the name, filePath stays null and startDownload reports a
        // failure.
        if (null != savePath) {
            filePath = savePath;
        } else {
            if (this.kind == 1)
                filePath = UserInfo2.buildPngPath(uid);
            else if (this.kind == 2)
                filePath = resolveInDir(AppConfig.emoticonDir, fileKey + ".zip");
            else if (this.kind == 4)
                filePath = UserInfo2.buildJpgPath(uid);
            else if (this.kind == 5)
                filePath = resolveInDir(AppConfig.singleEmoticonDir, fileKey);
        }

        // The same uid is used as the key in EmoticonPackageDao.updateStatus when a kind-2
        // download fails.
        userId = uid;
        extras = new Bundle();
        extras.putString("token", fileKey);
        extras.putLong("KEY", userId);
    }

    @Override
    public void onSessionResult(boolean success, String token) {
        super.onSessionResult(success, token);
        // Success with received bytes comes from onSessionEnded. It reports the byte count under
        // "index" in a copy of the bundle, for kinds 2 and 5 only.
        if (success) {
            if (bytesReceived > 0) {
                if (kind == 2) {
                    Bundle bundle = (Bundle) extras.clone();
                    bundle.putInt("index", bytesReceived);
                    CoreService.sendToMain(
                            "NOTIFY_EMOTICON_DOWNLOAD_STATUS",
                            1048577, bundle);
                } else if (kind == 5) {
                    Bundle bundle = (Bundle) extras.clone();
                    bundle.putInt("index", bytesReceived);
                    CoreService.sendToMain(
                            "NOTIFY_SINGLE_EMOTICON_DOWNLOAD",
                            1048577, bundle);
                }
            }
        } else {
            // Failure notices go to kinds 2, 4 and 5. Kind 2 also sets its package status to 5 and
            // kind 5 sets its emoticon status to 3. Kinds 1 and 6 send nothing.
            if (kind == 2) {
                CoreService.sendToMain("NOTIFY_EMOTICON_DOWNLOAD_STATUS",
                        1048580, extras);
                EmoticonPackageDao.updateStatus(CoreContext.getInstance()
                        .getContext().getContentResolver(), userId, 5);
            } else if (kind == 4) {
                CoreService.sendToMain("NOTIFY_EMOTICON_GET_IMAGE",
                        1048580, extras);
            } else if (kind == 5) {
                EmoticonDao.updateStatus(CoreContext.getInstance().getContext()
                        .getContentResolver(), url, 3);
                CoreService.sendToMain("NOTIFY_SINGLE_EMOTICON_DOWNLOAD",
                        1048580, (Bundle) extras.clone());
            }
        }
    }

    /**
     * Kind 5 marks its emoticon status 2 before notifying. Kind 2 notifies and then unpacks the
     * file on a separate thread.
     */
    @Override
    public void onFinished() {
        super.onFinished();
        if (kind == 4)
            CoreService.sendToMain("NOTIFY_EMOTICON_GET_IMAGE",
                    1048579, extras);
        else if (kind == 2) {
            CoreService.sendToMain("NOTIFY_EMOTICON_DOWNLOAD_STATUS",
                    1048579, extras);
            EmojiInstallThread emojiInstallThread = new EmojiInstallThread(userId, filePath);
            emojiInstallThread.start();
        } else if (kind == 1) {
            CoreService.sendToMain("NOTIFY_EMOTICON_GET_THUMB",
                    1048579, extras);
        } else if (kind == 5) {
            EmoticonDao.updateStatus(CoreContext.getInstance().getContext()
                    .getContentResolver(), url, 2);
            CoreService.sendToMain("NOTIFY_SINGLE_EMOTICON_DOWNLOAD",
                    1048579, (Bundle) extras.clone());
        } else if (kind == 6) {
            CoreService.sendToMain("NOTIFY_EMOTICON_PANEL_THUMB",
                    1048579, extras);
        }
    }

    /**
     * Expiry is treated as a failure, so the stream is closed and the token is unregistered
     * through the base class.
     */
    @Override
    public void onSessionExpired(String resultToken) {
        onSessionResult(false, resultToken);
    }

    /**
     * Joins the directory and name by plain concatenation and returns that path only if its
     * canonical form lies inside the canonical directory. Otherwise, or on an I/O error, it
     * returns null. With baseDir "/x/emo/", "a.zip" is kept, while "../b.zip" resolves to
     * "/x/b.zip" and is rejected. A baseDir without a trailing separator gives "/x/emoa.zip",
     * which also fails the check.
     */
    private static String resolveInDir(String baseDir, String name) {
        String path = baseDir + name;
        try {
            String base = new File(baseDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (new File(path).getCanonicalPath().startsWith(base)) {
                return path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
