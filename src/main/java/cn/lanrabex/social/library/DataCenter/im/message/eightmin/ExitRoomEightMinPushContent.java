/*
 * Plain data holder extending PushContent with a user id, a match status code, a call id, a
 * videoInitUserId, a list of MatchUser entries and a remainMatchNo count. The getters and setters
 * do no checks, so null and any numeric value pass straight through.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;
import cn.lanrabex.social.library.bean.MatchUser;

import java.util.List;

public class ExitRoomEightMinPushContent extends PushContent {

    private long userId;
    private int matchStat;
    private String callId;
    private long videoInitUserId;
    private List<MatchUser> matchUsers;
    private int remainMatchNo;

    public long getVideoInitUserId() {
        return videoInitUserId;
    }

    public void setVideoInitUserId(long videoInitUserId) {
        this.videoInitUserId = videoInitUserId;
    }

    public int getRemainMatchNo() {
        return remainMatchNo;
    }

    public void setRemainMatchNo(int remainMatchNo) {
        this.remainMatchNo = remainMatchNo;
    }

    public List<MatchUser> getMatchUsers() {
        return matchUsers;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getMatchUsers.
     */
    public void setMatchUsers(List<MatchUser> matchUsers) {
        this.matchUsers = matchUsers;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getMatchStat() {
        return matchStat;
    }

    public void setMatchStat(int matchStat) {
        this.matchStat = matchStat;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

}
