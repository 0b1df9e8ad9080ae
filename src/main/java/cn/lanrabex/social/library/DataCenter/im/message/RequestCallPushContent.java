/*
 * Extends PushContent with an int callId and the long requestUserId, each with a getter and
 * setter.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

/**
 * 请求通话推送
 */
public class RequestCallPushContent extends PushContent {

	private int callId;
	private long requestUserId;

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public long getRequestUserId() {
		return requestUserId;
	}

	public void setRequestUserId(long requestUserId) {
		this.requestUserId = requestUserId;
	}
}
