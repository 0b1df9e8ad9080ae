/*
 * Wraps an ExitRoomEightMinPushContent; the constructor keeps the reference as given, and no
 * member exposes it.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.ExitRoomEightMinPushContent;

public class EventBusMsgEightMinExitRoom {
    private ExitRoomEightMinPushContent content;

    public EventBusMsgEightMinExitRoom(ExitRoomEightMinPushContent content) {
        this.content = content;
    }
}
