/*
 * Push payload that carries an int change type and a long media-session key through plain getters
 * and setters; it is serializable because it extends PushContent.
 */
package cn.lanrabex.social.library.DataCenter.im.message;

public class CallStatChangePushContent extends PushContent {
	private int changeType ;
	private long mediaSessionKey ;
	public long getMediaSessionKey() {
		return mediaSessionKey;
	}
	public void setMediaSessionKey(long mediaSessionKey) {
		this.mediaSessionKey = mediaSessionKey;
	}
	
	public int getChangeType() {
		return changeType;
	}
	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}
}
