/*
 * Surface view inflated from XML, hence the AttributeSet constructor. Its two Z-order overrides
 * only pass through to SurfaceView.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {
	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setZOrderMediaOverlay(boolean isMediaOverlay) {
		super.setZOrderMediaOverlay(isMediaOverlay);
	}

	@Override
	public void setZOrderOnTop(boolean onTop) {
		super.setZOrderOnTop(onTop);
	}
}
