/*
 * Draws a progress bar that advances with wall-clock time while the state is START. Each onDraw
 * adds the milliseconds since the previous frame, times perWidth, to progress. It then paints a
 * black strip across the screen width and a cyan rectangle from progress to screenWidth minus
 * progress, and calls invalidate so drawing repeats every frame. setState may run on another
 * thread, so state is volatile and progress is changed only under this view's monitor.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import cn.lanrabex.social.library.Utils.LogUtil;

/**
 * 视频时间段进度条
 */
public class ShortVideoProgressView extends View {

    private final String className = this.getClass().getSimpleName();
    private Paint progressPaint, pausePaint, rollbackPaint, backgroundPaint;
    private float minWidth = 3;
    private float maxWidth = 5;
    private float lineWidth = 2;
    private volatile ShortState state = ShortState.PAUSE;

    private int viewHeight;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private float perWidth;
    private float progress = 0, offset = 0;
    private long lastDrawTime;

    public ShortVideoProgressView(Context context) {
        super(context);
        initPaints(context);
    }

    public ShortVideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ShortVideoProgressView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {

        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        // Pixels per millisecond, so the full screen width matches 20000 ms. With widthPixels 1080
        // this is 0.054, and after 5000 ms in START, progress is 270.
        perWidth = screenWidth * 1.0f / 20000.0f;

        LogUtil.logDebug("wzy.size",
                className + ".perWidth=" + perWidth);

        progressPaint = new Paint();
        pausePaint = new Paint();
        rollbackPaint = new Paint();
        backgroundPaint = new Paint();

        setBackgroundColor(Color.parseColor("#222222"));

        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.parseColor("#19e3cf"));
        pausePaint.setStyle(Paint.Style.FILL);
        pausePaint.setColor(Color.parseColor("#FFFF00"));
        rollbackPaint.setStyle(Paint.Style.FILL);
        rollbackPaint.setColor(Color.parseColor("#ff0000"));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.parseColor("#000000"));
    }

    public void setState(ShortState newState) {
        this.state = newState;

        // DELETE zeroes progress under the same lock onDraw holds for its read-add-write, so the
        // reset cannot be overwritten by a frame computed from the old value. Other states keep
        // progress as it is.
        if (this.state == ShortState.DELETE) {
            synchronized (this) {
                progress = 0;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewHeight = getMeasuredHeight();

        long currentTime = System.currentTimeMillis();

        // Only START draws. In other states only the #222222 view background shows, and progress
        // does not grow.
        if (this.state == ShortState.START) {
            float current;
            synchronized (this) {
                // The first frame (lastDrawTime 0) adds nothing. lastDrawTime is refreshed every
                // frame in every state, so time spent outside START is never added when START
                // resumes.
                progress = progress + (lastDrawTime == 0 ? 0 : currentTime - lastDrawTime) * perWidth;
                current = progress;
            }
            float width = screenWidth * 1.0f - current;
            if (width > 0f) {
                canvas.drawRect(0, 0, screenWidth, viewHeight, backgroundPaint);
                // The bar narrows from both ends toward the middle. With screenWidth 1080 and
                // progress 270 it spans x 270 to 810.
                canvas.drawRect(current, 0, width, viewHeight, progressPaint);
            } else {
                canvas.drawRect(0, 0, screenWidth, viewHeight, backgroundPaint);
            }
        }

        // invalidate is requested on every frame, and this continuous redraw is what drives the
        // time-based advance.
        lastDrawTime = System.currentTimeMillis();
        invalidate();
    }

    public enum ShortState {

        START(1), PAUSE(2), ROLLBACK(3), DELETE(4);

        private int mIntValue;

        ShortState(int intValue) {
            this.mIntValue = intValue;
        }

        /**
         * Linear search over the constants. Any int without a match, such as 0 or 5, falls back to
         * PAUSE.
         */
        static ShortState mapIntToValue(int intValue) {
            for (ShortState value : values()) {
                if (intValue == value.getIntValue()) {
                    return value;
                }
            }
            return PAUSE;
        }

        int getIntValue() {
            return this.mIntValue;
        }
    }
}
