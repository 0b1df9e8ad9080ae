/*
 * Wraps a RequestCallPushContent, stored as passed; no getter exposes it to receivers.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.RequestCallPushContent;

public class EventBusMsgRequestCall {
    private RequestCallPushContent content;
    public EventBusMsgRequestCall(RequestCallPushContent requestPushContent) {
        this.content = requestPushContent;
    }
}
