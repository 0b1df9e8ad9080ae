/*
 * Carries a RoomChatEightMinPushContent; the constructor stores the reference as passed, and
 * getContent returns that same reference, null included.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.eightmin.RoomChatEightMinPushContent;

public class EventBusMsgEightMinRoomChat {
    private RoomChatEightMinPushContent content;

    public EventBusMsgEightMinRoomChat(RoomChatEightMinPushContent content) {
        this.content = content;
    }

    public RoomChatEightMinPushContent getContent() {
        return content;
    }
}
