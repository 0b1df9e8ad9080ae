/*
 * Carries an UnstartEightMinPushContent; the constructor stores the reference as passed, and
 * getContent returns that same reference, null included.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.UnstartEightMinPushContent;

public class EventBusMsgEightMinUnstart {
    private UnstartEightMinPushContent content;

    public EventBusMsgEightMinUnstart(UnstartEightMinPushContent content) {
        this.content = content;
    }

    public UnstartEightMinPushContent getContent() {
        return content;
    }
}
