/*
 * Carries a LineupingEightMinPushContent; the constructor stores the reference as passed, and
 * getContent returns that same reference, null included.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.LineupingEightMinPushContent;

public class EventBusMsgEightMinLineUping {
    private LineupingEightMinPushContent content;

    public EventBusMsgEightMinLineUping(LineupingEightMinPushContent content) {
        this.content = content;
    }

    public LineupingEightMinPushContent getContent() {
        return content;
    }
}
