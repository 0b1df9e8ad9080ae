package cn.lanrabex.social.library.DataCenter.eventbus;

/**
 * A call invite (chat/requestCall): getTime holds the inviting user's id.
 */
public class EventBusMsgFaceTime {
    private long time;

    public EventBusMsgFaceTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
