/*
 * Single-method callback signalling that an MP4 recording is complete.
 */
package cn.lanrabex.social.library.multimedia;

public interface RecordMp4Listener {
	public void RecordMP4Complete();
}
