/*
 * Carries a MatchedEightMinPushContent; the constructor stores the reference as passed, and
 * getContent returns that same reference, null included.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.MatchedEightMinPushContent;

public class EventBusMsgEightMinMatched {
    private MatchedEightMinPushContent content;

    public EventBusMsgEightMinMatched(MatchedEightMinPushContent content) {
        this.content = content;
    }

    public MatchedEightMinPushContent getContent() {
        return content;
    }
}
