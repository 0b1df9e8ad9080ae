package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.bean.Video;

/**
 * Describes an upload: the Video plus the local file path and key. All three are stored as passed,
 * and nulls are not rejected.
 */
public class EventBusMsgUploadVideo {
    private Video video;
    private String filePath;
    private String fileKey;
    public EventBusMsgUploadVideo(Video video, String filePath, String fileKey) {
        this.video = video;
        this.filePath = filePath;
        this.fileKey = fileKey;
    }

    public Video getVideo() {
        return video;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileKey() {
        return fileKey;
    }
}
