package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.bean.Video;

/**
 * Describes an upload: the Video plus its topic and tag ids. All three are stored as passed,
 * and nulls are not rejected.
 */
public class EventBusMsgUploadVideo {
    private Video video;
    private String topicIds;
    private String tagIds;
    public EventBusMsgUploadVideo(Video video, String topicIds, String tagIds) {
        this.video = video;
        this.topicIds = topicIds;
        this.tagIds = tagIds;
    }

    public Video getVideo() {
        return video;
    }

    public String getTopicIds() {
        return topicIds;
    }

    public String getTagIds() {
        return tagIds;
    }
}
