/*
 * Notified from VideoAudioRecordManager.release after its muxer has been closed.
 */
package cn.lanrabex.social.library.multimedia;

public interface VideoAudioRecordListener {
	public void encodeMP4Complete();
}
