package cn.lanrabex.social.library.DataCenter.eventbus;

/**
 * Event exposing a single long time value through getTime.
 */
public class EventBusMsgFaceTime {
    private long time;

    public long getTime() {
        return time;
    }
}
