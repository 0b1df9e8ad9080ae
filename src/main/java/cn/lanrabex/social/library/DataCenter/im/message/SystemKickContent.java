/*
 * Carries a single reason string, read and written through a plain getter and setter.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

public class SystemKickContent
{
	private String reason;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	
}
