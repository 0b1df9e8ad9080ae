/*
 * Draws a recording progress bar in which each width is milliseconds times a
 * pixels-per-millisecond scale taken from the screen width and the maximum duration. Callers drive
 * it through setState: START begins a live segment that onDraw grows by the wall-clock time
 * between frames, and PAUSE moves that segment into the finished list. While redrawing is enabled,
 * onDraw schedules itself again, lays out the parts left to right, and sets the minimum-time flag
 * and fires a one-shot listener once the drawn length passes the minimum mark. deleteLastSegment
 * and reset shrink or clear the list and re-arm that listener.
 */
package cn.lanrabex.social.video.record.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.lanrabex.social.R;
import cn.lanrabex.social.video.record.utils.VideoRecordUtil;

import java.util.LinkedList;

/**
 * Horizontal bar showing recorded segments, the live segment, a blinking cursor and a mark at the
 * minimum duration. Widths are time × scale, e.g. 1080 px over 15000 ms gives 0.072 px/ms.
 */
public class VideoRecordProgressView extends View {

    private Context context;
    private Paint paint;
    private int screenWidth;
    /**
     * Running x position in pixels within one frame. onDraw zeroes it, drawSegments moves it past
     * each finished segment and its divider, and drawCursor then reads it. Because it is an int,
     * each float width added to it loses its fraction.
     */
    private int drawOffset;
    /**
     * Height in pixels of every rectangle, taken from layout_height or the Builder; the
     * Context-only constructor leaves it at 0.
     */
    private int viewHeight;

    /************** 可设置基本参数 ***************/
    private int tipWidth = 1;  // 图标长度
    private int minTimeMarkWidth = 9; // 最小长度表示宽度
    private int dividerWidth = 2; // 进度条间隔
    private float maxDuration = 15000.0F; // 最长录制时间
    private float minDuration = 2000.0F; // 最短录制时间
    private float blinkInterval = 500.0F; // 提示图标闪烁时间间隔
    private int tipColor = R.color.video_record_tip_color1; // 提示图标颜色
    private int progressBgColor = R.color.video_record_progress_bg; // 进度条背景颜色
    private int minTimeColor = R.color.video_record_progress_min_time; // 最小录制时间标志颜色
    private int progressColor = R.color.video_record_progress; // 进度条颜色
    private int deleteProgressColor = R.color.video_record_delete_progress; // 删除部分进度条颜色
    /********************************************/

    public enum State {
        START(1), PAUSE(2);
        private int mIntValue; // current state int value;

        private State(int value) {
            this.mIntValue = value;
        }

        int getIntValue() {
            return mIntValue;
        }
    }

    private volatile State state;
    private float scale; // 屏幕与最长录制时间比值
    /**
     * Finished segment widths in pixels, oldest first, without their dividers.
     */
    private LinkedList<Float> segments; // 每段视频时间段
    /**
     * Width in pixels of the live segment. It is 0 while paused and starts at 1 on START, so a
     * pause straight after START still stores a segment.
     */
    private float currentSegmentLength; // 当前段视频宽度
    private long lastFrameTime; // 记录上次绘制时间
    private long lastBlinkTime; // 标记上次闪动时间
    private boolean cursorVisible; // 提示时标的Visible
    /**
     * While true, each onDraw calls invalidate to request the next frame, so the bar animates
     * without a separate timer.
     */
    private boolean keepRedrawing;
    private boolean showDeleteMark; // 标记是否需要显示删除提示
    /**
     * Lets the listener fire once per crossing of the minimum. It is cleared after firing and set
     * again by reset, and by deleteLastSegment when the total drops below the minimum.
     */
    private boolean canNotifyReachMinTime; // 是否可发送消息
    private boolean reachedMinTime; // 是否录制时间已经大于等于最短时间
    private ReachMinTimeListener reachMinTimeListener; // 监听到达最短录制时间

    private static final int[] layoutHeightAttr = new int[]{
            android.R.attr.layout_height};

    /**
     * Copies every setting from the Builder before initialize derives the scale from them.
     */
    private VideoRecordProgressView(Builder builder) {
        super(builder.context, null);
        this.context = builder.context;
        this.tipWidth = builder.tipWidth;
        this.minTimeMarkWidth = builder.minTimeMarkWidth;
        this.dividerWidth = builder.dividerWidth;
        this.maxDuration = builder.maxDuration;
        this.minDuration = builder.minDuration;
        this.blinkInterval = builder.blinkInterval;
        this.progressBgColor = builder.progressBgColor;
        this.tipColor = builder.tipColor;
        this.minTimeColor = builder.minTimeColor;
        this.progressColor = builder.progressColor;
        this.deleteProgressColor = builder.deleteProgressColor;
        this.viewHeight = builder.viewHeight;
        initialize();
    }

    public boolean isReachedMinTime() {
        return reachedMinTime;
    }

    public boolean isSegmentsEmpty() {
        return segments.isEmpty();
    }

    public interface ReachMinTimeListener {
        void onReachMinTime();
    }

    public VideoRecordProgressView(Context context) {
        super(context, null);
        this.context = context;
        initialize();
    }

    public VideoRecordProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // 处理默认属性值
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoRecordProgress);
        // Each numeric argument is an index into the VideoRecordProgress styleable array, and each
        // read falls back to the field's current default when the attribute is absent.
        tipWidth = a.getDimensionPixelOffset(1, tipWidth);
        minTimeMarkWidth = a.getDimensionPixelOffset(0, minTimeMarkWidth);
        dividerWidth = a.getDimensionPixelOffset(2, dividerWidth);
        maxDuration = a.getFloat(3, maxDuration);
        minDuration = a.getFloat(4, minDuration);
        blinkInterval = a.getFloat(5, blinkInterval);
        progressBgColor = a.getResourceId(7, progressBgColor);
        tipColor = a.getResourceId(6, tipColor);
        minTimeColor = a.getResourceId(8, minTimeColor);
        progressColor = a.getResourceId(9, progressColor);
        deleteProgressColor = a.getResourceId(10, deleteProgressColor);
        a.recycle();

        // 读取layout_height属性
        a = context.obtainStyledAttributes(attrs, layoutHeightAttr);
        viewHeight = a.getDimensionPixelSize(0, viewHeight);
        a.recycle();

        initialize();
    }

    private void initialize() {
        // The context must be an Activity, or this cast throws ClassCastException. Only the screen
        // width is used, so the full maximum duration maps onto the screen width rather than the
        // view's own width.
        screenWidth = VideoRecordUtil.getScreenSize((Activity) context)[0];
        // Pixels per millisecond, e.g. 1080 / 15000 = 0.072, so a 2000 ms minimum sits at 144 px.
        scale = screenWidth / maxDuration;
        segments = new LinkedList<Float>();
        currentSegmentLength = 0;
        paint = new Paint();
        cursorVisible = true;
        keepRedrawing = true;
        showDeleteMark = false;
        canNotifyReachMinTime = true;
        reachedMinTime = false;
        state = State.PAUSE;
    }

    /**
     * PAUSE stores a non-zero live width as a finished segment. START stamps lastFrameTime so the
     * first frame measures elapsed time from now, not from the last pause.
     */
    public void setState(State state) {
        this.state = state;
        if (this.state == State.PAUSE) {
            if (currentSegmentLength > 0) {
                segments.add(currentSegmentLength);
                currentSegmentLength = 0;
            }
        } else if (this.state == State.START) {
            lastFrameTime = System.currentTimeMillis(); // 重置上次绘制时间
            currentSegmentLength = 1;
        }
    }

    public void stopRedrawing() {
        keepRedrawing = false;
        invalidate();
    }

    public void startRedrawing() {
        keepRedrawing = true;
        invalidate();
    }

    /**
     * Clears the segments and timing and re-arms the listener. reachedMinTime is left alone here
     * because the next drawCursor recomputes it.
     */
    public void reset() {
        segments.clear();
        invalidate();
        canNotifyReachMinTime = true;
        state = State.PAUSE;
        currentSegmentLength = 0;
        drawOffset = 0;
        lastFrameTime = 0;
        lastBlinkTime = 0;
    }

    /**
     * Removes the newest segment, then reports whether what remains still reaches the minimum
     * mark. The total is the segment widths plus one divider between each pair. For example, 100
     * px and 40 px with a 2 px divider give 142 px, which is below 144 px (2000 ms at 0.072
     * px/ms), so the method returns false and re-arms the listener.
     */
    public boolean deleteLastSegment() {
        if (segments != null && segments.size() > 0) {
            segments.remove(segments.size() - 1);
            invalidate();
        }
        float totalLength = 0;
        for (int i = 0; i < segments.size(); ++i) {
            totalLength += segments.get(i);
        }
        float totalDivider = dividerWidth * (segments.size() - 1);
        totalLength += totalDivider > 0 ? totalDivider : 0;
        if (totalLength >= minDuration * scale) {
            return true;
        } else {
            canNotifyReachMinTime = true;
            reachedMinTime = false;
            return false;
        }
    }

    public void setShowDeleteMark(boolean showDeleteMark) {
        this.showDeleteMark = showDeleteMark;
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(getResources().getColor(progressBgColor));
    }

    private void drawMinTimeMark(Canvas canvas) {
        float offset = minDuration * scale;
        paint.setColor(getResources().getColor(minTimeColor));
        canvas.drawRect(offset, 0, offset + minTimeMarkWidth, 0 + viewHeight, paint);
    }

    /**
     * Draws each finished segment and then a background-colored divider, followed by the live
     * segment, and returns the live width (0 when paused) for drawCursor. For example, widths
     * 144.5 and 72.3 with 2 px dividers fill 0–144, divider 144–146, then 146–218, divider
     * 218–220, which leaves drawOffset at 220.
     */
    private float drawSegments(Canvas canvas, long elapsedTime) {
        float curLength = 0;
        // 绘制已录制部分
        if (!segments.isEmpty()) {
            for (float length : segments) {
                int offset = drawOffset;
                drawOffset += length;
                paint.setColor(getResources().getColor(progressColor));
                canvas.drawRect(offset, 0, drawOffset, viewHeight, paint);
                paint.setColor(getResources().getColor(progressBgColor));
                canvas.drawRect(drawOffset, 0, drawOffset + dividerWidth, viewHeight, paint);
                drawOffset += dividerWidth;
            }
            // Repaints the newest segment in the delete color. Its start is the end offset minus
            // the trailing divider and the segment's own width, e.g. 220 − 2 − 72.3 = 145.7,
            // running to 218.
            if (showDeleteMark) {
                float lastSegementLength = segments.get(segments.size() -1);
                lastSegementLength = drawOffset - dividerWidth - lastSegementLength;
                paint.setColor(getResources().getColor(deleteProgressColor));
                canvas.drawRect(lastSegementLength, 0, drawOffset - dividerWidth, viewHeight, paint);
            }
        }
        // 绘制正在录制部分
        if (state == State.START) {
            paint.setColor(getResources().getColor(progressColor));
            long now = System.currentTimeMillis();
            // Gap since the previous frame, or since setState(START) for the first frame.
            Long timeDiff = now - lastFrameTime;
            lastFrameTime = now;
            // Grows by elapsed time × scale, e.g. a 33 ms frame at 0.072 px/ms adds about 2.4 px.
            currentSegmentLength += timeDiff * scale;
            // Only the painting is clipped at screenWidth; currentSegmentLength itself keeps
            // growing.
            if (drawOffset + currentSegmentLength <= screenWidth) {
                canvas.drawRect(drawOffset, 0, drawOffset + currentSegmentLength, viewHeight, paint);
            } else {
                canvas.drawRect(drawOffset, 0, screenWidth, viewHeight, paint);
            }
            float divideOffset = drawOffset + currentSegmentLength;
            paint.setColor(getResources().getColor(progressBgColor));
            canvas.drawRect(divideOffset, 0, divideOffset + dividerWidth, viewHeight, paint);
            curLength = currentSegmentLength;
        }
        return curLength;
    }

    /**
     * Toggles the cursor every blinkInterval ms and draws it after the live segment while
     * recording, otherwise at drawOffset. The drawn end is then compared with minDuration × scale:
     * a drawOffset of 140 plus a live 4 px reaches 144 px, which sets reachedMinTime and fires the
     * listener once.
     */
    private void drawCursor(Canvas canvas, long drawTime, float curLength) {
        paint.setColor(getResources().getColor(tipColor));
        if (drawTime - lastBlinkTime >= blinkInterval) {
            cursorVisible = !cursorVisible;
            lastBlinkTime = System.currentTimeMillis();
        }
        if (cursorVisible) {
            // 正在录制时，图标不绘制在正在录制部分
            if (state == State.START) {
                canvas.drawRect(drawOffset + curLength, 0, drawOffset + curLength + tipWidth, viewHeight, paint);
            } else {
                canvas.drawRect(drawOffset, 0, drawOffset + tipWidth, viewHeight, paint);
            }
        }
        // 判断是否到达或大于等于最短录制时间
        if ((drawOffset + curLength) >= minDuration * scale) {
            reachedMinTime = true;
            if (reachMinTimeListener != null && canNotifyReachMinTime) {
                reachMinTimeListener.onReachMinTime();
                canNotifyReachMinTime = false;
            }
        } else {
            reachedMinTime = false;
        }
    }

    /**
     * drawOffset is zeroed first because drawSegments adds to it. drawCursor must run last because
     * it reads the final offset and the live width.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long drawTime = System.currentTimeMillis();
        drawOffset = 0;
        drawBackground(canvas);
        drawMinTimeMark(canvas);
        float curLength = drawSegments(canvas, drawTime - lastFrameTime);
        drawCursor(canvas, drawTime, curLength);
        if (keepRedrawing) {
            invalidate();
        }
    }

    public void setReachMinTimeListener(ReachMinTimeListener reachMinTimeListener) {
        this.reachMinTimeListener = reachMinTimeListener;
    }

    /**
     * Carries one field per configurable property for the private constructor to copy into the
     * view.
     */
    public static class Builder {

        private Context context;
        private int viewHeight;
        private int tipWidth;  // 图标长度
        private int minTimeMarkWidth; // 最小长度表示宽度
        private int dividerWidth; // 进度条间隔
        private float maxDuration; // 最长录制时间
        private float minDuration; // 最短录制时间
        private float blinkInterval; // 提示图标闪烁时间间隔
        private int progressBgColor; // 进度条背景颜色
        private int tipColor; // 提示图标颜色
        private int minTimeColor; // 最小录制时间标志颜色
        private int progressColor; // 进度条颜色
        private int deleteProgressColor; // 删除部分进度条颜色
    }

}
