/*
 * Draws a yellow frame around the view's bounds on top of its normal image while the view is
 * selected.
 */
package cn.lanrabex.social.video.beautify.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Theme icon that draws a frame around itself while its row is selected.
 */
public class CustomImageView extends ImageView {

	private final Paint paint = new Paint();

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.YELLOW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so that the frame lies over it.
		super.onDraw(canvas);
		if (isSelected()) {
			// The 4-pixel stroke is centred on the view's edges, so about half of it falls outside
			// the canvas and is clipped.
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
