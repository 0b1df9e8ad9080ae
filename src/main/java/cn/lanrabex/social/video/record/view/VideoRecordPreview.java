/*
 * SurfaceView that, once it has a preview size, measures itself at that size scaled so the shorter
 * side equals targetSize. It checks the parent's sizes only to confirm they are positive. While
 * aspectRatio equals the default of 0, normal SurfaceView measuring applies.
 */
package cn.lanrabex.social.video.record.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class VideoRecordPreview extends SurfaceView {
	/**
	 * A ratio of 0 marks that no preview size has been set yet.
	 */
	public static float defaultAspectRatio = 0.0f;

	private double aspectRatio = defaultAspectRatio;
	private int previewWidth;
	private int previewHeight;
	private int targetSize;

	public VideoRecordPreview(Context context) {

		super(context);
	}

	public VideoRecordPreview(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public VideoRecordPreview(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	public void setPreviewSize(int width, int height, int targetSize) {

		previewWidth = width;
		previewHeight = height;
		this.targetSize = targetSize;

		double aspectRatio = (double) previewWidth / previewHeight;

		// A zero or negative width, or a negative height, gives a ratio of zero or less and is
		// rejected.
		if (aspectRatio <= 0) {

			throw new IllegalArgumentException();
		}

		// Layout is requested only when the ratio changes; other new sizes wait for the next
		// measure pass.
		if (this.aspectRatio != aspectRatio) {

			this.aspectRatio = aspectRatio;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (aspectRatio == defaultAspectRatio) {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {

			final int width = View.MeasureSpec.getSize(widthMeasureSpec);
			final int height = View.MeasureSpec.getSize(heightMeasureSpec);

			if (width > 0 && height > 0) {

				// Example: preview 1280x720 with targetSize 480 gives factor 720/480=1.5 and a
				// measured size of 853x480. Preview 320x240 with the same target gives factor 2
				// and 640x480.
				final int size = Math.min(previewWidth, previewHeight);

				// Scale so that the shorter preview side matches the target size
				if (size < targetSize) {
					float factor = (float) targetSize / size;

					setMeasuredDimension(
							(int) ((float) previewWidth * factor),
							(int) ((float) previewHeight * factor));
				} else {

					float factor = (float) size / targetSize;

					setMeasuredDimension(
							(int) ((float) previewWidth / factor),
							(int) ((float) previewHeight / factor));
				}
			} else {

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
