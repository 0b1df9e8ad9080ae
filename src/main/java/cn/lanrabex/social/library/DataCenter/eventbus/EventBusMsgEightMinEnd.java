/*
 * Wraps an EndEightMinPushContent, stored as passed; with no getter, receivers cannot read it.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.EndEightMinPushContent;

public class EventBusMsgEightMinEnd {
    private EndEightMinPushContent content;

    public EventBusMsgEightMinEnd(EndEightMinPushContent content) {
        this.content = content;
    }
}
