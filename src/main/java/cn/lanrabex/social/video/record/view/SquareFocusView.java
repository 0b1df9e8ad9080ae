/*
 * Draws over the camera preview, kept square by measuring with the width spec for both sides: grid
 * lines at thirds when enabled, the current guide step's text centred, and the focus rectangle
 * while focusing. Each setter stores its state and calls invalidate, so onDraw repaints from the
 * fields alone. Whether the guide still applies is read from the shared video preferences, and
 * hide records there that it is done. The touch start Y is only stored and returned here, for the
 * caller's swipe handling.
 */
package cn.lanrabex.social.video.record.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.lanrabex.social.video.record.utils.VideoRecordUtil;

/**
 * Square overlay on the preview: the focus frame, an optional 3x3 grid and the first-run guide,
 * which stays until the first video is made ("GUIDE_DONE" in the video preferences).
 */
public class SquareFocusView extends View {

	public enum GUIDESTEP {
		STEP1, STEP2, STEP3
	}

	/**
	 * Indexed by GUIDESTEP ordinal, so the order must match STEP1, STEP2, STEP3.
	 */
	private static final String[] GUIDE_TEXTS = { "按住录制按钮开始拍摄", "松开暂停，可分段拍摄", "上下滑动画面切换摄像头" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GUIDESTEP guideStep;
	private boolean focusing;
	private final Rect focusArea = new Rect();
	private boolean gridEnabled;
	private float touchStartY;

	public SquareFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setTextSize(36);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for the height too, so the view is as tall as it is wide.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	public boolean isSupported(Context context) {
		// True until hide has stored GUIDE_DONE; the default false means the guide shows when
		// nothing has been stored yet.
		return !VideoRecordUtil.getPreferences(context).getBoolean("GUIDE_DONE", false);
	}

	public void hide(Context context) {
		// commit writes synchronously, so a later isSupported call sees true at once.
		VideoRecordUtil.getPreferences(context).edit().putBoolean("GUIDE_DONE", true).commit();
		guideStep = null;
		invalidate();
	}

	public void reset() {
		focusing = false;
		touchStartY = 0;
		invalidate();
	}

	public GUIDESTEP getGuideStep() {
		return guideStep;
	}

	public void setGuideStep(GUIDESTEP step) {
		guideStep = step;
		invalidate();
	}

	public boolean isFocusing() {
		return focusing;
	}

	public void cancelFocus() {
		// An empty Rect with show false stops the green frame from being drawn.
		setFocusArea(false, new Rect());
	}

	public void setFocusArea(boolean show, Rect rect) {
		focusing = show;
		focusArea.set(rect);
		invalidate();
	}

	public void setTouchY(float y) {
		touchStartY = y;
	}

	public float getTouchStartY() {
		return touchStartY;
	}

	public void resetTouch() {
		touchStartY = 0;
	}

	public boolean isGridEnabled() {
		return gridEnabled;
	}

	public void setGridEnabled(boolean enabled) {
		gridEnabled = enabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// Set again each frame because drawing the focus frame leaves the paint green.
		paint.setColor(Color.WHITE);
		if (gridEnabled) {
			for (int i = 1; i < 3; i++) {
				// Integer division: a 1080-wide view gets vertical lines at x 360 and 720.
				canvas.drawLine(w * i / 3, 0, w * i / 3, h, paint);
				canvas.drawLine(0, h * i / 3, w, h * i / 3, paint);
			}
		}
		if (guideStep != null) {
			// The text is filled, then the style goes back to STROKE so the focus rectangle stays
			// an outline.
			paint.setStyle(Paint.Style.FILL);
			String text = GUIDE_TEXTS[guideStep.ordinal()];
			// Centred horizontally by measured width; h / 2 is the text baseline, not its middle.
			canvas.drawText(text, (w - paint.measureText(text)) / 2, h / 2, paint);
			paint.setStyle(Paint.Style.STROKE);
		}
		if (focusing) {
			paint.setColor(Color.GREEN);
			canvas.drawRect(focusArea, paint);
		}
	}
}
