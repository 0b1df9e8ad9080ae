/*
 * Carries a FaceIMConversation; the constructor keeps the given reference, and getConversation
 * returns it unchanged, null included.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;

public class EventBusMsgImConversation {
    private FaceIMConversation conversation;
    public EventBusMsgImConversation(FaceIMConversation conversation) {
        this.conversation = conversation;
    }

    public FaceIMConversation getConversation() {
        return conversation;
    }
}
