package cn.lanrabex.social.video.beautify.template;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * A video file read frame by frame; without a frame count in the file, 25 frames a second are
 * taken.
 */
public class VideoAsset extends Asset {

	private MediaMetadataRetriever retriever;

	private long duration;

	private long frameCount;

	private long index;

	public VideoAsset() {
		setType(AssetType.VIDEO);
	}

	public void setSource(Uri uri) {
		setUri(uri);
	}

	public void prepare() {
		retriever = new MediaMetadataRetriever();
		retriever.setDataSource(getUri().getPath());
		duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		frameCount = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
		if (frameCount == 0) {
			frameCount = duration * 25 / 1000;
		}
		index = 0;
	}

	private static long parse(String value) {
		return value == null ? 0 : Long.parseLong(value);
	}

	public long getFrameCount() {
		return frameCount;
	}

	/**
	 * Time in ms of the next frame; 0 before the first frame is read.
	 */
	public long getPosition() {
		return frameCount == 0 ? 0 : index * duration / frameCount;
	}

	public Bitmap nextFrame() {
		if (retriever == null || index >= frameCount) {
			return null;
		}
		Bitmap frame = retriever.getFrameAtTime(getPosition() * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
		index++;
		return frame;
	}

	public Bitmap getFrame() {
		return nextFrame();
	}

	public void restart() {
		index = 0;
	}

	public void release() {
		if (retriever != null) {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			retriever = null;
		}
	}
}
