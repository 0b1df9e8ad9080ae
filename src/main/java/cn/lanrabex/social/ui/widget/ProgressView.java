/*
 * Recording progress bar that draws recorded segments, a minimum-length mark, a growing live
 * segment and a blinking cursor across the screen width. Entries in timeline are read as running
 * end times in milliseconds. Each segment's width is the difference from the previous entry, times
 * pixelsPerMs. setState switches between recording, paused, rollback highlight and deleting the
 * last entry. onDraw ends by invalidating itself, so frames repeat for as long as the view is
 * drawn, and the live segment grows from the time between frames.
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

import java.util.Iterator;
import java.util.LinkedList;

public class ProgressView extends View {
    private final String tag = getClass().getSimpleName();
    private static final int minTime = 2000;
    private static final int maxTime = 15000;
    private float cursorWidth = 3;// 游标宽度
    private float markWidth = 5;// 超过多少时间的标记宽度
    private float gapWidth = 2;// 每次拍摄间隔的宽度
    /**
     * Running end times in ms; addSegment appends, DELETE removes the last one.
     */
    private LinkedList<Integer> timeline;
    private Paint progressPaint;
    private Paint cursorPaint;
    private Paint errorPaint;
    private Paint gapPaint;
    private Paint rollbackPaint;
    /**
     * With a 1080 px screen this is 1080 / 15000 = 0.072 px per ms, so 15 s fill the width.
     */
    private float pixelsPerMs;// 每毫秒对应的像素
    private long lastDrawTime;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    /**
     * volatile, so onDraw sees the latest state even when it is set from another thread.
     */
    private volatile State state;
    private boolean cursorVisible = true;
    private int viewHeight;
    private float drawnWidth = 0.0f;
    private float pendingWidth = 0.0f;
    private long blinkTime = 0;
    private long rollbackStart = 0;
    private long rollbackEnd = 0;

    public enum State {
        START(1),
        PAUSE(2),
        ROLLBACK(3),
        DELETE(4);

        private int mIntValue;

        State(int intValue) {
            mIntValue = intValue;
        }

        int getIntValue() {
            return mIntValue;
        }

        /**
         * Unknown values fall back to PAUSE.
         */
        static State mapIntToValue(int value) {
            for (State watchPlayRecordEnum : State.values()) {
                if (value == watchPlayRecordEnum.getIntValue()) {
                    return watchPlayRecordEnum;
                }
            }
            return PAUSE;
        }
    }

    /**
     * 设置进度条状态
     */
    public void setState(State newState) {
        if (newState == State.START && state != State.START) {
            // The clock restarts only on entering START, so time spent paused is not added to the
            // live segment.
            lastDrawTime = System.currentTimeMillis();
        }
        state = newState;
        if (newState != State.START) {
            // Any state other than START drops the live segment back to one millisecond's width.
            pendingWidth = pixelsPerMs;

        }
        if (newState == State.DELETE) {
            if (timeline != null && !timeline.isEmpty()) {
                timeline.removeLast();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewHeight = this.getMeasuredHeight();
        long now = System.currentTimeMillis();
        drawnWidth = 0;
        if (!timeline.isEmpty()) {
            long lastTime = 0;
            Iterator<Integer> times = timeline.iterator();
            while (times.hasNext()) {
                // After the loop, these hold the bounds of the last segment, which the rollback
                // highlight uses.
                rollbackStart = lastTime;
                long time = times.next();
                rollbackEnd = time;
                float startX = drawnWidth;
                // With entries 1000 and 3000 at 0.072 px/ms, the widths are 72 and 144 px, each
                // followed by a 2 px gap.
                drawnWidth += (time - lastTime) * pixelsPerMs;
                canvas.drawRect(startX, 0f, drawnWidth, viewHeight,
                        progressPaint);
                canvas.drawRect(drawnWidth, 0f, drawnWidth + gapWidth,
                        viewHeight, gapPaint);
                drawnWidth += gapWidth;
                lastTime = time;
            }
        }

        // The red mark at 2000 ms (144 px at 0.072 px/ms) stays until the recorded total passes
        // the minimum.
        if (timeline.isEmpty()
                || (!timeline.isEmpty() && (timeline.getLast() <= minTime))) {
            canvas.drawRect((float) (minTime * pixelsPerMs), 0f,
                    (float) (minTime * pixelsPerMs) + markWidth, viewHeight,
                    errorPaint);
        }

        if (state == State.ROLLBACK) {
            // 回退高亮
            canvas.drawRect((float) (drawnWidth - (rollbackEnd - rollbackStart)
                    * pixelsPerMs), 0f, drawnWidth, viewHeight, rollbackPaint);
        }

        if (state == State.START) {
            // Adds the time since the previous frame and limits the drawn end to the screen width;
            // the cursor below uses the unclamped width.
            pendingWidth += pixelsPerMs * (now - lastDrawTime);
            float pendingEndX = drawnWidth + pendingWidth >= screenWidth ? (float) screenWidth
                    : drawnWidth + pendingWidth;

            canvas.drawRect(drawnWidth, 0f, pendingEndX, viewHeight,
                    progressPaint);
        }

        // Toggles every 500 ms or more; since blinkTime starts at 0, the first frame toggles at
        // once, hiding the cursor.
        if ((blinkTime == 0) || (now - blinkTime >= 500)) {
            cursorVisible = !cursorVisible;
            blinkTime = System.currentTimeMillis();

        }
        if (cursorVisible) {
            if (state == State.START) {
                canvas.drawRect(drawnWidth + pendingWidth, 0f, drawnWidth
                                + cursorWidth + pendingWidth, viewHeight,
                        cursorPaint);
            } else {
                canvas.drawRect(drawnWidth, 0.0F, drawnWidth + cursorWidth, (float) this.viewHeight,
                        cursorPaint);
            }
        }

        lastDrawTime = System.currentTimeMillis();
        // Requests the next frame; lastDrawTime was just set, so the next frame adds only the time
        // between the two frames.
        invalidate();
    }

    private void initPaints(Context context) {

        displayMetrics = this.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        pixelsPerMs = (float) screenWidth / maxTime;
        LogUtil.logDebug("dev.size", tag + ".perWidth=" + pixelsPerMs);

        progressPaint = new Paint();
        cursorPaint = new Paint();
        errorPaint = new Paint();
        gapPaint = new Paint();
        rollbackPaint = new Paint();

        this.setBackgroundColor(Color.parseColor("#222222"));
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.parseColor("#4db288"));

        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(Color.parseColor("#FFFF00"));

        errorPaint.setStyle(Paint.Style.FILL);
        errorPaint.setColor(Color.parseColor("#ff0000"));

        gapPaint.setStyle(Paint.Style.FILL);
        gapPaint.setColor(Color.parseColor("#000000"));

        rollbackPaint.setStyle(Paint.Style.FILL);
        rollbackPaint.setColor(Color.parseColor("#f15369"));

    }

    public void addSegment(int duration) {
        timeline.add(duration);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        timeline = new LinkedList<Integer>();
        state = State.PAUSE;
        initPaints(context);
    }

    public ProgressView(Context context) {
        super(context);
        timeline = new LinkedList<Integer>();
        state = State.PAUSE;
        initPaints(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {

        super(context, attrs);
        timeline = new LinkedList<Integer>();
        state = State.PAUSE;
        initPaints(context);

    }

    public int getLastValue() {
        // Returns the end time of the last segment, or 0 when nothing is recorded.
        if ((timeline != null) && (!timeline.isEmpty())) {
            return timeline.getLast();
        } else {
            return 0;
        }
    }

    public boolean isTimelineEmpty() {
        return timeline.isEmpty();
    }
}
