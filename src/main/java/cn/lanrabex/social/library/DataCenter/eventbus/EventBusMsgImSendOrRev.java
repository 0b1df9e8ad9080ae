/*
 * Carries a SendIMPushContent; the reference is stored as passed, and getContent returns that same
 * object.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;

public class EventBusMsgImSendOrRev {
    private SendIMPushContent content;

    public EventBusMsgImSendOrRev(SendIMPushContent pushContent) {
        this.content = pushContent;
    }

    public SendIMPushContent getContent() {
        return content;
    }
}
