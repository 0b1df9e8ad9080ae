/*
 * ScrollView that intercepts a touch only when ScrollView itself would intercept and the gesture
 * detector also reports a mostly vertical scroll, so mostly horizontal drags stay with child
 * views. Fading edges are disabled.
 */
package cn.lanrabex.social.library.multimedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	private GestureDetector gestureDetector = new GestureDetector(
			new YScrollDetector());

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFadingEdgeLength(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// && short-circuits, so the detector only sees events for which ScrollView already wants
		// to intercept.
		return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
	}

	// Return false if we're scrolling in the x direction
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(Math.abs(distanceY) > Math.abs(distanceX)) {
				return true;
			} 
			return false;
		}
	}
}
