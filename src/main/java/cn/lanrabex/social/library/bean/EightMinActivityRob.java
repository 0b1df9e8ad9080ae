/*
 * Holds the serializable result of a rob attempt in the activity: the acting user id, an int rob
 * status, the list of matched users, and a match status with its call id. The same matchStat and
 * callId pair also appears on each MatchUser in the list, and the class keeps no link between the
 * two levels.
 */
package cn.lanrabex.social.library.bean;

import java.io.Serializable;
import java.util.List;

public class EightMinActivityRob implements Serializable {

	private static final long serialVersionUID = 4502338448486076904L;
	
	private long userId;
	private int robStat;			//抢人状态
	/**
	 * The elements are MatchUser, which is itself Serializable, so serializing this object
	 * succeeds only when the list implementation is serializable too.
	 */
	private List<MatchUser> matchUsers;
	private int matchStat;
	private String callId;
	
	public int getRobStat() {
		return robStat;
	}
	public void setRobStat(int robStat) {
		this.robStat = robStat;
	}
	public List<MatchUser> getMatchUsers() {
		return matchUsers;
	}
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
