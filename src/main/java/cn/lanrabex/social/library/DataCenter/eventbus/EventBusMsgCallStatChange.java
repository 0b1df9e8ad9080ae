/*
 * Wraps a CallStatChangePushContent, stored as passed; no getter exposes it to receivers.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.CallStatChangePushContent;

public class EventBusMsgCallStatChange {
    private CallStatChangePushContent content;

    public EventBusMsgCallStatChange(CallStatChangePushContent pushContent) {
        this.content = pushContent;
    }
}
