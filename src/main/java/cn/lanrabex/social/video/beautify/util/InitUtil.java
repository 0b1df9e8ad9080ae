/*
 * Builds storage paths under the app's external files directory, creating the base and cache
 * folders when they are missing. getThemeDir and getMusicDir append subfolders to getBeautifyDir,
 * which computes its base path once and caches it in a static field. getFilterDir returns a fixed
 * relative name that does not touch storage.
 */
package cn.lanrabex.social.video.beautify.util;

import cn.lanrabex.social.video.beautify.model.VideoBeautifyContext;

import java.io.File;

public class InitUtil {
    private static long spareTimeA = 0;

    private static long spareTimeB = 0;

    private static String cachedBeautifyDir = null;

    /**
     * 获取基础路径
     */
    public static String getBeautifyDir() {

        // The path is cached after the first call, but the existence check below runs on every
        // call, so a deleted folder is recreated. This needs external storage: getExternalFilesDir
        // returns null when it is unavailable.
        if (cachedBeautifyDir == null) {
            cachedBeautifyDir = VideoBeautifyContext.getInstance().getContext().getExternalFilesDir(null).getAbsolutePath() + "/VideoBeautify/";
        }
        File dir = new File(cachedBeautifyDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return cachedBeautifyDir;
    }

    public static String getCacheDir() {
        // Unlike getBeautifyDir, this path is rebuilt on every call.
        String videoBeautifycacheDir = VideoBeautifyContext.getInstance().getContext().getExternalFilesDir(null).getAbsolutePath() + "/VideoBeautifyCache/";
        File videoBeautifycache = new File(videoBeautifycacheDir);
        if (!videoBeautifycache.exists()) {
            videoBeautifycache.mkdirs();
        }
        return videoBeautifycacheDir;
    }

    /**
     * 获取主题路径
     */
    public static String getThemeDir() {

        // Only the base folder is created here; the Theme/ subfolder itself is not.
        return getBeautifyDir() + "Theme/";
    }

    /**
     * 获取滤镜路径
     */
    public static String getFilterDir() {

        return "filter/";
    }

    /**
     * 获取音乐路径
     */
    public static String getMusicDir() {

        return getBeautifyDir() + "Music/";
    }

}
