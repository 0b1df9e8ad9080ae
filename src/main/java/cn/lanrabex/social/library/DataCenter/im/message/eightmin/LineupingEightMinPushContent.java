/*
 * Extends PushContent with two int fields, each 0 when the payload omits it, exposed through
 * getters and setters.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;

/**
 * 排队中：队列位置与剩余匹配次数
 */
public class LineupingEightMinPushContent extends PushContent {

	private int lineNum;
	private int remainMatchNo;

	public int getLineNum() {
		return lineNum;
	}

	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}

	public int getRemainMatchNo() {
		return remainMatchNo;
	}

	public void setRemainMatchNo(int remainMatchNo) {
		this.remainMatchNo = remainMatchNo;
	}
}
