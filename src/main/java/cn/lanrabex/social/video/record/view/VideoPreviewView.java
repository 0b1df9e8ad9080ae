/*
 * A TextureView that sizes itself from the video's dimensions, scaling the video so its shorter
 * side matches a target size. setPreviewSize stores the sizes and requests a new layout when the
 * ratio changes. onMeasure then only checks that the parent's offered size is positive and
 * otherwise ignores it. Until a ratio other than DEFAULT_ASPECT_RATIO is set, the view measures
 * like a plain TextureView.
 */
package cn.lanrabex.social.video.record.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoPreviewView extends TextureView {
	private int videoWidth;
	private int targetSize;
	private int videoHeight;
	public static float DEFAULT_ASPECT_RATIO;
	private double aspectRatio;

	public VideoPreviewView(Context context) {
		super(context);
		this.aspectRatio = DEFAULT_ASPECT_RATIO;
	}

	public VideoPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.aspectRatio = DEFAULT_ASPECT_RATIO;
	}

	public VideoPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.aspectRatio = DEFAULT_ASPECT_RATIO;
	}

	public void setPreviewSize(int width, int height, int targetSize) {
		this.videoWidth = width;
		this.videoHeight = height;
		this.targetSize = targetSize;
		// The double cast avoids integer division, so 1280x720 gives about 1.78, and a zero or
		// negative width throws.
		double ratio = videoWidth / (double) videoHeight;
		if (ratio <= 0.0) {
			throw new IllegalArgumentException();
		} else {
			// A new targetSize with an unchanged ratio does not trigger a remeasure here.
			if (this.aspectRatio != ratio) {
				this.aspectRatio = ratio;
				requestLayout();
				invalidate();
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (this.aspectRatio != DEFAULT_ASPECT_RATIO) {
			int fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
			int fixedHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (fixedWidth > 0 && fixedHeight > 0) {
				// This holds the shorter video side.
				int ratio = Math.min(videoWidth, videoHeight);
				if (ratio < targetSize) {
					// For example, 640x480 with a targetSize of 720 gives a scale of 1.5 and
					// measures 960x720.
					float scale = (float) targetSize / ratio;
					int width = (int) (videoWidth * scale);
					int height = (int) (videoHeight * scale);
					setMeasuredDimension(width, height);
				} else {
					// For example, 1920x1080 with a targetSize of 720 gives a scale of 1.5 and
					// measures 1280x720.
					float scale = (float) ratio / targetSize;
					int width = (int) (videoWidth / scale);
					int height = (int) (videoHeight / scale);
					setMeasuredDimension(width, height);
				}

				return;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
