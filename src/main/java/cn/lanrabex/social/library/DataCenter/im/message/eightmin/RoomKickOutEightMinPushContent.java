/*
 * PushContent subclass carrying a kick reason code and a remainMatchNo count, both plain ints.
 */
package cn.lanrabex.social.library.DataCenter.im.message.eightmin;

import cn.lanrabex.social.library.DataCenter.im.message.PushContent;

public class RoomKickOutEightMinPushContent extends PushContent {
	private int KickReason;
	private int remainMatchNo;

	public int getKickReason() {
		return KickReason;
	}

	public void setKickReason(int kickReason) {
		// The field is spelled KickReason, so this assignment needs no this prefix.
		KickReason = kickReason;
	}

	public int getRemainMatchNo() {
		return remainMatchNo;
	}

	public void setRemainMatchNo(int remainMatchNo) {
		this.remainMatchNo = remainMatchNo;
	}

}
