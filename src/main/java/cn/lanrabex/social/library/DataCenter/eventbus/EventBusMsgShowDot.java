/*
 * Has no fields, so posting its type is the whole message.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

public class EventBusMsgShowDot {
    public EventBusMsgShowDot() {
    }
}
