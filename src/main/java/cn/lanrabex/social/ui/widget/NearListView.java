/*
 * NewsListView subclass that records every touch event in a VelocityTracker. On up or cancel it
 * reads the vertical speed and lets the superclass handle the event, then calls endFling(this).
 * After that it replaces any queued message 100 on scrollHandler with one that carries that speed.
 * setPraiseShareView and setSlideMode only forward to setShareView and setTouchMode. Without a
 * scrollHandler, the speed is measured but not sent.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * 附近列表：手指抬起时不自行惯性滚动，把竖直速度(Float)以消息100交给scrollHandler，由其按行对齐滚动。
 * 点赞分享层由 NearFragment 放在 nearContent 中，不挂到行上，所以按 NewsListView 的 NEAR 模式处理横滑
 */
public class NearListView extends NewsListView {

    private Handler scrollHandler;
    private VelocityTracker velocityTracker;

    public NearListView(Context context) {
        super(context);
    }

    public NearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollHandler(Handler scrollHandler) {
        this.scrollHandler = scrollHandler;
    }

    public void setPraiseShareView(PraiseShareView praiseShareView) {
        setShareView(praiseShareView);
    }

    /** 滚动状态 0(静止)即 NEAR 模式，才允许横滑 */
    public void setSlideMode(int slideMode) {
        setTouchMode(slideMode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is obtained lazily on the first event of a gesture and recycled at its end,
        // so each gesture starts with fresh samples.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        int action = ev.getActionMasked();
        // Down and move events go straight to the superclass; only the final event reads the
        // speed.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
            return super.onTouchEvent(ev);
        // Units of 1000 give pixels per second; for example, a finger that moved 30 px in the last
        // 10 ms reports about 3000.
        velocityTracker.computeCurrentVelocity(1000);
        float velocity = velocityTracker.getYVelocity();
        // The tracker is recycled and nulled before the superclass call, so the next gesture
        // obtains a new one.
        velocityTracker.recycle();
        velocityTracker = null;
        boolean handled = super.onTouchEvent(ev);
        endFling(this);
        if (scrollHandler != null) {
            // 停止滚动时发出的对齐消息由这一条带速度的消息代替
            scrollHandler.removeMessages(100);
            // The float is boxed into a Float as the message's obj, which the handler reads as the
            // fling speed.
            scrollHandler.sendMessage(scrollHandler.obtainMessage(100, velocity));
        }
        return handled;
    }
}
