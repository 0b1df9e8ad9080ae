/*
 * Carries a SystemKickContent, kept as passed and returned unchanged by getContent, including
 * null.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.SystemKickContent;

public class EventBusMsgSystemKick {
    private SystemKickContent content;

    public EventBusMsgSystemKick(SystemKickContent content) {
        this.content = content;
    }

    public SystemKickContent getContent() {
        return content;
    }
}
