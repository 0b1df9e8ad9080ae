/*
 * Describes one transferable file item: identity, size, titles, paths, transfer progress and
 * session data. It is filled from CinMessage headers (readFields for any subset, readCoreFields
 * for id, name and size) or through setters. Image paths default to names built from fileId under
 * AppConfig's png and jpg directories unless a custom path is set. equals and hashCode cover a
 * fixed subset of descriptive and status fields.
 */
package com.obvalin.teatalk.model;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.obvalin.teatalk.config.AppConfig;

import java.io.File;

public class UserInfo2 {
    /**
     * Public, static and non-final, so one assignment changes it for every instance and caller.
     */
    public static int maxSize = 10240;

    private String fileName;

    private long fileId;

    private long fileSize;

    /**
     * Filled from header 4 but excluded from equals and hashCode.
     */
    private long expireTime;

    private String title;

    private String summary;

    private String thumbnailName;

    private long createTime;

    private String localPath;

    private String remoteUrl;

    private boolean finished;

    private boolean hidden;

    /**
     * uploaded, downloaded and transferred start at 0 and change only through their setters; none
     * is derived from fileSize.
     */
    private int uploaded = 0;

    private int downloaded = 0;

    private int transferred = 0;

    /**
     * Filled from headers 12 to 15 by readFields; no session field takes part in equality.
     */
    private int sessionType;
    private String sessionKey;
    private String sessionToken;
    private int sessionState;

    /**
     * status is part of equals and hashCode, so changing it after storing the object in a
     * hash-based collection makes the object unfindable there.
     */
    private int status = 0;

    /**
     * Reported only through getSizeOnDisk while storagePath is set, and reset to 0 there when the
     * file is missing or empty.
     */
    private int sizeOnDisk = 0;

    private int retryCount;

    /**
     * for image
     */
    private String customPhotoPath = null;
    /**
     * Each null custom path makes its getter fall back to a name built from the current fileId, so
     * a later change of fileId changes those defaults; normalPath has no fallback.
     */
    private String customThumbPath = null;
    private String customSelectedPath = null;
    private String normalPath = null;
    private String customBigPhotoPath = null;
    
    /**
     * Drives the file check in getSizeOnDisk; while it is null that getter returns 0.
     */
    private String storagePath = null;

    /**
     * Plain UI flag with accessors, excluded from equality.
     */
    private boolean checked = false;

    private boolean selected = false;

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public int getUploaded() {
        return uploaded;
    }

    public void setUploaded(int uploaded) {
        this.uploaded = uploaded;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The file is checked only for existence and emptiness, and the stored value is returned, not
     * the file's length. Example: stored 500 with a 2000-byte file present returns 500. With the
     * file missing, the field is set to 0 and 0 is returned, which also changes equals and
     * hashCode.
     */
    public int getSizeOnDisk() {
        if (storagePath != null) {
            File f = new File(storagePath);
            if (!f.exists() || f.length() == 0) {
                sizeOnDisk = 0;
            }
            return this.sizeOnDisk;
        }
        return 0;
    }

    public void setSizeOnDisk(int sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public void setThumbnailName(String thumbnailPath) {
        this.thumbnailName = thumbnailPath;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String description) {
        this.summary = description;
    }

    /**
     * Computed on each call; no default path is cached.
     */
    public String getPhotoPath() {
        return customPhotoPath == null ? buildPngPath(fileId) : customPhotoPath;
    }

    /**
     * Example: fileId 42 gives AppConfig.pngPath followed by "42.png". The sibling builders give
     * "42_nor.png" and "42_sel.png", and "42.jpg" under AppConfig.jpgPath. The directory is
     * concatenated as is, so it must already end with a separator.
     */
    public static String buildPngPath(long fileId) {
        return new StringBuilder(String.valueOf(AppConfig.pngPath)).append(fileId).append(".png")
                .toString();
    }

    public static String buildNormalPngPath(long fileId) {
        return new StringBuilder(String.valueOf(AppConfig.pngPath)).append(fileId)
                .append("_nor.png").toString();
    }

    public static String buildSelectedPngPath(long fileId) {
        return new StringBuilder(String.valueOf(AppConfig.pngPath)).append(fileId)
                .append("_sel.png").toString();
    }

    public static String buildJpgPath(long fileId) {
        return new StringBuilder(String.valueOf(AppConfig.jpgPath)).append(fileId)
                .append(".jpg").toString();
    }
    
    /**
     * 设置自定义路径
     */
    public void setCustomPhotoPath(String path) {
        this.customPhotoPath = path;
    }

    /**
     * 获取大图地址 如果未自定义场景则返回默认大
     */
    public String getBigPhotoPath() {
        return customBigPhotoPath == null ? buildJpgPath(fileId)
                : customBigPhotoPath;
    }

    public void setCustomBigPhotoPath(String customBigPhotoPath) {
        this.customBigPhotoPath = customBigPhotoPath;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getTransferred() {
        return transferred;
    }

    public void setTransferred(int transferred) {
        this.transferred = transferred;
    }

    /**
     * The default thumbnail uses the "_nor.png" name, not the plain png from getPhotoPath.
     */
    public String getThumbPath() {
        return customThumbPath == null ? buildNormalPngPath(fileId)
                : customThumbPath;
    }

    public void setCustomThumbPath(String customThumbPath) {
        this.customThumbPath = customThumbPath;
    }

    public String getSelectedPath() {
        return customSelectedPath == null ? buildSelectedPngPath(fileId)
                : customSelectedPath;
    }

    public void setCustomSelectedPath(String customSelectedPath) {
        this.customSelectedPath = customSelectedPath;
    }

    public String getNormalPath() {
        return normalPath;
    }

    public void setNormalPath(String normalPath) {
        this.normalPath = normalPath;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Walks the headers in order; unknown types are ignored and a repeated type overwrites the
     * earlier value. Fields with no matching header keep their current values rather than being
     * cleared.
     */
    public void readFields(CinMessage msg) {
        // 按头部类型取值
        for (CinParameter parameter : msg.getHeaders()) {
            switch (parameter.getType()) {
                case 1:
                    fileId = parameter.getLong();
                    break;
                case 2:
                    fileName = parameter.getString();
                    break;
                case 3:
                    fileSize = parameter.getLong();
                    break;
                case 4:
                    expireTime = parameter.getLong();
                    break;
                case 5:
                    title = parameter.getString();
                    break;
                case 6:
                    summary = parameter.getString();
                    break;
                case 7:
                    thumbnailName = parameter.getString();
                    break;
                case 8:
                    createTime = parameter.getLong();
                    break;
                case 9:
                    localPath = parameter.getString();
                    break;
                case 10:
                    remoteUrl = parameter.getString();
                    break;
                case 11:
                    // Only the first byte is checked: 1 means finished and any other value means
                    // not finished. An empty value array throws ArrayIndexOutOfBoundsException.
                    finished = parameter.getValue()[0] == 1;
                    break;
                case 12:
                    sessionKey = parameter.getString();
                    break;
                case 13:
                    // Session type and state arrive as longs and are narrowed by a cast that keeps
                    // only the low 32 bits.
                    sessionType = (int) parameter.getLong();
                    break;
                case 14:
                    sessionToken = parameter.getString();
                    break;
                case 15:
                    sessionState = (int) parameter.getLong();
                    break;
            }
        }
    }

    /**
     * Reads headers 1, 2 and 3 directly, with no presence check, and leaves every other field
     * untouched.
     */
    public void readCoreFields(CinMessage msg) {
        fileId = msg.getHeader((byte) 1).getLong();
        fileName = msg.getHeader((byte) 2).getString();
        fileSize = msg.getHeader((byte) 3).getLong();
    }

    /**
     * Mixes status, thumbnailName, summary, finished, fileId, title, sizeOnDisk, createTime,
     * fileName and fileSize, the same fields equals compares, so equal objects hash alike. 1231
     * and 1237 are the values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + status;
        result = prime * result
                + ((thumbnailName == null) ? 0 : thumbnailName.hashCode());
        result = prime * result + ((summary == null) ? 0 : summary.hashCode());
        result = prime * result + (finished ? 1231 : 1237);
        result = prime * result + ((int) (fileId ^ (fileId >>> 32)));
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + sizeOnDisk;
        result = prime * result + ((int) (createTime ^ (createTime >>> 32)));
        result = prime * result
                + ((fileName == null) ? 0 : fileName.hashCode());
        result = prime * result + ((int) (fileSize ^ (fileSize >>> 32)));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserInfo2 other = (UserInfo2) obj;
        if (status != other.status)
            return false;
        if (thumbnailName == null) {
            if (other.thumbnailName != null)
                return false;
        } else if (!thumbnailName.equals(other.thumbnailName))
            return false;
        if (summary == null) {
            if (other.summary != null)
                return false;
        } else if (!summary.equals(other.summary))
            return false;
        if (finished != other.finished)
            return false;
        if (fileId != other.fileId)
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (sizeOnDisk != other.sizeOnDisk)
            return false;
        if (createTime != other.createTime)
            return false;
        if (fileName == null) {
            if (other.fileName != null)
                return false;
        } else if (!fileName.equals(other.fileName))
            return false;
        if (fileSize != other.fileSize)
            return false;
        return true;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public int getSessionState() {
        return sessionState;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setSessionState(int sessionState) {
        this.sessionState = sessionState;
    }

}
