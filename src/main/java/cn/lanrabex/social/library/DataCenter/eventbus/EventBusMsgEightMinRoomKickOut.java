/*
 * Wraps a RoomKickOutEightMinPushContent, stored as passed with no getter, so only the type of
 * this object reaches receivers.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.RoomKickOutEightMinPushContent;

public class EventBusMsgEightMinRoomKickOut {
    private RoomKickOutEightMinPushContent content;

    public EventBusMsgEightMinRoomKickOut(RoomKickOutEightMinPushContent content) {
        this.content = content;
    }
}
