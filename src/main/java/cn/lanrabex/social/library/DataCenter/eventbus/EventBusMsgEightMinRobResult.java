/*
 * Carries a RobResultEightMinPushContent; the constructor stores the reference as passed, and
 * getContent returns that same reference, null included.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.RobResultEightMinPushContent;

public class EventBusMsgEightMinRobResult {
    private RobResultEightMinPushContent content;

    public EventBusMsgEightMinRobResult(RobResultEightMinPushContent content) {
        this.content = content;
    }

    public RobResultEightMinPushContent getContent() {
        return content;
    }
}
