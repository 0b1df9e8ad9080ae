/*
 * Adds to PushContent a long userId and an int robStat; both read 0 when missing from the payload.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;

/**
 * 抢人结果
 */
public class RobResultEightMinPushContent extends PushContent {

	private long userId;
	private int robStat;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getRobStat() {
		return robStat;
	}

	public void setRobStat(int robStat) {
		this.robStat = robStat;
	}
}
