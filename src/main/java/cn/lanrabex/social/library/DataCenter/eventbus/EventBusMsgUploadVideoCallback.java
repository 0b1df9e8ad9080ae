/*
 * Pairs an int result code with a Video; both are stored as passed and returned unchanged by their
 * getters, with no check on the code.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.bean.Video;

public class EventBusMsgUploadVideoCallback {
    private int resultCode;
    private Video video;
    public EventBusMsgUploadVideoCallback(int resultCode, Video video){
        this.resultCode = resultCode;
        this.video = video;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Video getVideo() {
        return video;
    }
}
