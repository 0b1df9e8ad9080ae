/*
 * Manages the app's on-disk folders under one root. Init picks external storage when it is mounted
 * and the app's internal files directory otherwise, then creates a face folder with head cache,
 * apk, video, video cover and draft video cover subfolders. The directory getters return null
 * until init has run. Free-space checks, cache size totals and cache clearing work on those
 * folders, and a trim path deletes the oldest files named with a face prefix once the counted
 * cache reaches 500 MB.
 */
package cn.lanrabex.social.library.DataCenter.file;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import cn.lanrabex.social.library.Utils.LogUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Eagerly created singleton; init fills its instance state, which every caller then shares.
 */
public class FileManager {
    private static String TAG = "FileManager";

    private static FileManager INSTANCE = new FileManager();
    private boolean initialized = false;
    private String rootDir;
    private String faceDir;
    private String headCacheDir;
    private String apkDir;
    private String videoDir;
    private String videoCoverDir;
    private String draftVideoCoverDir;

    private boolean usingExternalStorage = false;

    private FileManager() {

    }

    public static FileManager getInstance() {
        return INSTANCE;
    }

    public boolean isLowStorage() {
        // 20971520 bytes is 20 * 1024 * 1024, measured on the volume holding faceDir.
        return getAvailableSize(faceDir) < 20971520; // 20M大小
    }

    public boolean isStorageBelowThreshold() {
        // 50 MB is 52428800 bytes, so any free space under 20 MB makes both checks true.
        return getAvailableSize(faceDir) < 50 * 1024 * 1024;
    }

    /**
     * 返回剩余大小
     *
     * @return
     */
    private long getAvailableSize(String dir) {
        // Any exception, such as a missing directory, yields 0, so both storage checks then report
        // low storage.
        try {
            // 构建StatFs的时候必须确保要访问的目录是存在的
            StatFs statFs = new StatFs(dir);
            long blockSize = statFs.getBlockSize(); // 磁盘分块大小
            long availableBlocks = statFs.getAvailableBlocks(); // 剩余的磁盘块数
            // Free bytes are available blocks times block size, multiplied as long.
            return availableBlocks * blockSize;
        } catch (Exception e) {
        }

        return 0;
    }

    public void init(Context context) {

        // External storage is used only when its state is exactly MEDIA_MOUNTED; any other state
        // falls back to the app's private files directory.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            rootDir = context.getFilesDir().getPath();
            usingExternalStorage = false;
        } else {
            rootDir = Environment.getExternalStorageDirectory().getPath();
            usingExternalStorage = true;
        }

        // rootDir must already be set here because every init*Dir method builds its path from the
        // field.
        createDirectories(rootDir);

        initialized = true;

    }


    private void createDirectories(String rootDir) {

        // 創建文件路径
        initFaceDir();
        initHeadCacheDir();
        initApkDir();
        initVideoDir();
        initVideoCoverDir();
        initDraftVideoCoverDir();
    }

    /**
     * mkdirs also creates missing parents; a failed mkdirs is ignored.
     */
    private void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void initFaceDir() {
        faceDir = rootDir + "/face";
        ensureDirectory(faceDir);
    }

    private void initHeadCacheDir() {
        headCacheDir = rootDir + "/face/head_cache/";
        ensureDirectory(headCacheDir);
    }

    public String getHeadCacheDir() {
        if (!initialized) {
            return null;
        }
        return headCacheDir;
    }

    private void initApkDir() {
        apkDir = rootDir + "/face/apk/";
        ensureDirectory(apkDir);
    }

    public String getApkDir() {
        if (!initialized) {
            return null;
        }
        return apkDir;
    }

    private void initVideoDir() {
        videoDir = rootDir + "/face/video/";
        ensureDirectory(videoDir);
    }


    private void initDraftVideoCoverDir() {
        draftVideoCoverDir = rootDir + "/face/draft_video_cover/";
        ensureDirectory(draftVideoCoverDir);
    }

    private void initVideoCoverDir() {
        videoCoverDir = rootDir + "/face/videocover/";
        ensureDirectory(videoCoverDir);
    }

    public String getVideoDir() {
        if (!initialized) {
            return null;
        }
        return videoDir;
    }

    public String getVideoCoverDir() {
        if (!initialized) {
            return null;
        }
        return videoCoverDir;
    }

    public String getDraftVideoCoverDir() {
        if (!initialized) {
            return null;
        }
        return draftVideoCoverDir;
    }

    private long getDirectorySize(String directoryPath) {
        long totalSize = 0;
        // Sums direct children only, so files inside subfolders are not counted; a missing folder
        // gives a null list and counts as 0.
        File[] files = new File(directoryPath).listFiles();
        if (files != null) {
            for (File file : files) {
                totalSize += file.length();
            }
        }

        return totalSize;
    }

    public double getTotalCacheSizeMb() {
        // Counts head cache, apk, video and video cover folders; draft video covers are not
        // included.
        long cacheSize = getDirectorySize(headCacheDir) + getDirectorySize(apkDir)
                + getDirectorySize(videoDir) + getDirectorySize(videoCoverDir);
        // Bytes to megabytes: 524288000 bytes gives 500.0.
        return (double) cacheSize / 1024.0 / 1024.0;
    }

    public long deleteFilesIn(String directoryPath) {
        // Removes only plain files directly inside the folder; subfolders and their contents stay.
        File[] files = new File(directoryPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
        return 0;
    }

    /***
     * 清空缓存
     */
    public void clearAllCaches() {

        // Draft video covers are not cleared; the image loader's disk cache is cleared after these
        // four folders.
        deleteFilesIn(headCacheDir);
        deleteFilesIn(apkDir);
        deleteFilesIn(videoDir);
        deleteFilesIn(videoCoverDir);

        // 清空图片缓存文件
        ImageLoader.getInstance().clearDiskCache();
    }


    public static String toCacheFileName(String url) {
        // Null or empty input gives an empty name.
        if (url == null || url.length() == 0) {
            return "";
        }

        // 去掉前三级路径，确定一个名字
        int p1 = url.indexOf("/");
        int p2 = p1 + 1;
        int count = 0;

        String fileName = url;
        while (p1 != -1 && count < 3) {
            fileName = fileName.substring(p2);
            p1 = fileName.indexOf("/");
            p2 = p1 + 1;
            count++;
        }

        // 换掉结尾的.
        p1 = fileName.lastIndexOf(".");
        // Only the text after the last dot is replaced: a/b/pic.jpg becomes a/b/pic.face, and a
        // name without a dot keeps its ending.
        if (p1 != -1) {
            fileName = fileName.substring(0, p1) + ".face";
        }

        // Remaining slashes become underscores so the result is one flat name, here a_b_pic.face.
        fileName = fileName.replaceAll("/", "_");

        return fileName;
    }


    public static String getPathSuffix(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }

        // The suffix keeps its leading slash: /x/y.jpg gives /y.jpg, and a path without a slash is
        // returned whole.
        int p1 = path.lastIndexOf("/");

        if (p1 >= 0) {
            return path.substring(p1);
        }

        return path;
    }

    /**
     * 文件或者文件夹是否存在
     *
     * @param path
     * @return
     */
    public static boolean fileExists(String path) {
        boolean result = false;

        // Any exception, including SecurityException, is printed and the result stays false.
        try {
            File file = new File(path);
            result = file.exists();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 创建一个空文件
     *
     * @param path
     */
    public static void createFileIfMissing(String path) {

        File file = new File(path);

        if (!file.exists()) {
            // 路径不存在创建
            try {
                // createNewFile does not create parent folders; if the parent is missing the
                // IOException is printed and no file is made.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 如果文件存在，删除这个文件
     *
     * @param path
     */
    public static void deleteFileIfExists(String path) {

        File file = new File(path);

        if (file.exists()) {
            file.delete();
        }
    }

    public void trimCacheIfFull(final String dirName) {

        LogUtil.logError(TAG, " getFileSize() == " + getTotalCacheSizeMb());
        // The size is the four counted cache folders, not dirName alone. Truncating to int means
        // 499.9 MB becomes 499 and starts no trim.
        int exceedSize = (int) getTotalCacheSizeMb();
        if (exceedSize >= 500) {
            // Each call at or over the limit starts its own thread, which nothing waits for or
            // tracks.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    trimOldFaceFiles(dirName);
                }
            });
            thread.start();
        }
    }

    /**
     * 刪除已存在的文件
     *
     * @param dirName
     */
    public void trimOldFaceFiles(final String dirName) {

        List<File> fileList = new ArrayList<File>();
        File dir = new File(dirName);
        File[] file = dir.listFiles();
        // A missing or unreadable folder ends this level without deleting anything.
        if (file == null) {
            return;
        }

        // 遍历该文件夹下所有文件（包括文件夹）
        for (int i = 0; i < file.length; i++) {
            // 如果是文件夹，调用自身替自己遍历该文件夹
            if (file[i].isDirectory()) {
                String subDir = file[i].toString();
                // Each subfolder is trimmed with its own list, so the limit of 40 applies per
                // folder, not across the whole tree.
                trimOldFaceFiles(subDir + "/");
            } else {
                // 如果是文件，判断是不是face文件
                if (file[i].isFile()) {
                    // Only files whose names start with face are candidates for deletion.
                    if (file[i].getName().startsWith("face")) {
                        fileList.add(file[i]);
                    }
                }
            }
        }
        keepNewestFiles(40, fileList);
    }

    private void keepNewestFiles(final int limitedSize, List<File> fileList) {

        // At or below the limit nothing is deleted.
        if (fileList.size() <= limitedSize) {
            // 未超过限制，无需删除
            return;
        }

        File[] files = fileList.toArray(new File[fileList.size()]);

        // 插入排序，按照时间戳
        int n = files.length;
        // Insertion sort orders the files oldest first by lastModified.
        for (int i = 1; i < n; i++) {
            int j = i;
            File file = files[j];
            long modifiedTime = file.lastModified();
            while (j > 0 && files[j - 1].lastModified() >= modifiedTime) {
                files[j] = files[j - 1];
                j--;
            }
            files[j] = file;
        }

        // 删除最旧的几个
        for (int i = 0; i < n - limitedSize; i++) {
            if (files[i].exists()) {
                LogUtil.logError(TAG, "delete file name : "
                        + toCacheFileName(files[i].getAbsolutePath()));
                files[i].delete();
            }
        }

    }

}
