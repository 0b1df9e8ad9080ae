/*
 * Holds a single int call id whose field is package-private.
 */
package cn.lanrabex.social.library.bean;

public class RequestCall {

	int callId;	//通道id

	
	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}
}
