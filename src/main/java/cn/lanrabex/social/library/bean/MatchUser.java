/*
 * A serializable per-user match entry that pairs a user id with a match status and a call id. It
 * is the element type of EightMinActivityRob.matchUsers.
 */
package cn.lanrabex.social.library.bean;

import java.io.Serializable;

public class MatchUser implements Serializable{

	private static final long serialVersionUID = -7517052237889100504L;
	
	private String callId;
	private int matchStat;
	private long userId;
	
	public String getCallId() {
		return callId;
	}
	public void setCallId(String callId) {
		this.callId = callId;
	}
	public int getMatchStat() {
		return matchStat;
	}
	public void setMatchStat(int matchStat) {
		this.matchStat = matchStat;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
}
