/*
 * Receives each frame CameraYUVRecord lets through, with its size, format and capture time.
 */
package cn.lanrabex.social.library.multimedia;

public interface CameraYUVCallBack {
	public int  OnVideoData(byte[] data,	int width,	int height,	int format, long timestamp);
}
