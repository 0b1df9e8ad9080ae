/*
 * Adds to PushContent a long startTime and endTime, each 0 when the payload omits it.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;

/**
 * 活动未开始：开始与结束时间
 */
public class UnstartEightMinPushContent extends PushContent {

	private long startTime;
	private long endTime;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
