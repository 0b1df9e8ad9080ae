/*
 * Builds every local path from one root under external storage and creates the needed folders in
 * init(). Avatar file names are derived from the user id and the avatar id.
 */
package com.obvalin.teatalk.config;

import android.os.Environment;

import java.io.File;

/**
 * Local directories of the SDK under external storage, and the emoticon download base.
 */
public class AppConfig {
    /**
     * Read once when the class loads, so a later change of external storage is not seen here or in
     * any path built from it.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/teatalk/";
    public static final String rootDir = ROOT_DIR;
    public static final String appDir = ROOT_DIR;
    public static final String basePath = ROOT_DIR;
    public static final String CRASH_PREFIX = ROOT_DIR;
    public static final String IMAGE_PATH = ROOT_DIR + "image/";
    public static final String pngPath = ROOT_DIR + "avatar/";
    public static final String jpgPath = ROOT_DIR + "avatar/";
    public static final String EMOTICON_DIR = ROOT_DIR + "emoticon/";
    public static final String emoticonDir = EMOTICON_DIR;
    public static final String emoticonRoot = EMOTICON_DIR;
    public static final String singleEmoticonDir = EMOTICON_DIR + "single/";
    public static final String IM_ROOT_REMOTE = ROOT_DIR + "im/";
    public static final String IM_ATTACHMENT_ROOT_REMOTE = IM_ROOT_REMOTE + "attachment/";
    public static final String IM_ROOT_VCARD_REMOTE = IM_ROOT_REMOTE + "vcard/";
    /**
     * Uses AppDefaults.serverIndex as it is when this class loads; later changes to the index do
     * not alter this URL.
     */
    public static final String emoticonBaseUrl = "http://" + AppDefaults.navUrls[AppDefaults.serverIndex] + "/emoticon/";

    public static void init() {
        // mkdirs also creates missing parents, which covers ROOT_DIR and the emoticon and im
        // folders; its boolean result is not checked.
        for (String dir : new String[]{IMAGE_PATH, pngPath, singleEmoticonDir, IM_ATTACHMENT_ROOT_REMOTE, IM_ROOT_VCARD_REMOTE}) {
            new File(dir).mkdirs();
        }
    }

    public static String getAvatarPath(long userId, String avatarId, boolean big) {
        // User 42, avatar a1 and big give ROOT_DIR + avatar/42_a1_big.png; when big is false, _big
        // is left out.
        return pngPath + userId + "_" + avatarId + (big ? "_big" : "") + ".png";
    }

    public static String getFilePath(long userId, String key, boolean big) {
        return getAvatarPath(userId, key, big);
    }
}
