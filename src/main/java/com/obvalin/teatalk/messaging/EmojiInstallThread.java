/*
 * Installs an emoticon package on its own thread. It unzips the archive into a folder named after
 * the package id under the emoticon root, parses the profile file there into entries, then deletes
 * and inserts emoticon rows with them. Every path ends in notifyInstallResult(), which stores the
 * package status and sends the outcome to the main process, so the result reaches others only
 * through that notice.
 */
package com.obvalin.teatalk.messaging;

import android.os.Bundle;

import com.android.api.d.Logger;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.config.Const;
import com.obvalin.teatalk.crash.CrashReporter;
import com.obvalin.teatalk.database.dao.EmoticonDao;
import com.obvalin.teatalk.database.dao.EmoticonPackageDao;
import com.obvalin.teatalk.conversation.TransferTask;
import com.obvalin.teatalk.util.FileArchive;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.io.File;
import java.util.List;

public class EmojiInstallThread extends Thread {

    private static final String TAG = EmojiInstallThread.class.getSimpleName();
    private long emoticonId;
    private String zipPath;

    public EmojiInstallThread(long emoticonId, String zipPath) {
        this.emoticonId = emoticonId;
        this.zipPath = zipPath;
    }

    @Override
    public void run() {
        // The crash handler is installed on this thread as well.
        CrashReporter.installHandler(AppConfig.rootDir + ".crash", "1.0.0");
        // 解压缩
        FileArchive fileArchive = new FileArchive(zipPath);
        // For package id 42 this gives emoticonRoot + "42" + the separator, for example
        // emoticonRoot + "42/" on Android.
        String filePath = AppConfig.emoticonRoot + emoticonId + File.separator;

        try {
            boolean success = fileArchive.extractZip(filePath);
            if (success) {
                // The profile file is read from inside the folder the archive was just extracted
                // into.
                List<TransferTask> emojis = fileArchive.loadMessages(filePath + "profile", filePath);
                if (emojis != null) {
                    // deleteByPackage runs with the parsed list before insertAll writes those same
                    // entries.
                    EmoticonDao.deleteByPackage(CoreContext.getInstance().getContext().getContentResolver(), emojis);
                    EmoticonDao.insertAll(CoreContext.getInstance().getContext().getContentResolver(), emojis);
                    notifyInstallResult(true);
                } else {
                    notifyInstallResult(false);
                    Logger.error(TAG, "unzip emoji failed because of parse result is null");
                }
            } else {
                notifyInstallResult(false);
                Logger.error(TAG, "unzip emoji failed because of parse failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyInstallResult(false);
            Logger.error(TAG, "unzip emoji failed because of No space left on device");
        }
    }

    /**
     * 通知表情安装结果。主要是更新表情包当前安装状态
     * 
     * @param result
     */
    private void notifyInstallResult(boolean result) {
        // Success stores status 8 and failure status 9; the same boolean picks the notify type
        // sent with the package id under "KEY".
        if (result) {
            EmoticonPackageDao.updateStatus(CoreContext.getInstance().getContext().getContentResolver(), emoticonId, 8);
        } else {
            EmoticonPackageDao.updateStatus(CoreContext.getInstance().getContext().getContentResolver(), emoticonId, 9);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("KEY", emoticonId);
        CoreService.sendToMain("NOTIFY_EMOTICON_INSTALL", Const.NOTIFY_TYPE.getResultType(result), bundle);
    }

}
