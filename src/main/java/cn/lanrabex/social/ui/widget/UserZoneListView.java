/*
 * Extends ListView so that a mostly horizontal swipe on a row drives a PraiseShareView in place of
 * scrolling. On ACTION_DOWN the touched NearItemView is attached to the PraiseShareView. A move
 * past the touch slop horizontally, while staying within it vertically, starts a drag whose offset
 * is forwarded, and ACTION_UP or ACTION_CANCEL reports a release. A VelocityTracker records each
 * event to measure release speed, and a static reflective handle lets stopFling halt a running
 * fling on any ListView. setPraiseShareView must be called before touches arrive.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserZoneListView extends ListView {

    boolean blocked;
    private PraiseShareView praiseShareView;
    /**
     * A drag can start only while this is 0.
     */
    private int slideMode;
    private int touchedPosition;
    private float downX;
    private float downY;
    private int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private boolean isDragging;
    private VelocityTracker velocityTracker;
    private static Field flingRunnableField;
    private static Method endFlingMethod;

    public UserZoneListView(Context context) {
        super(context);
    }

    public UserZoneListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideMode(int slideMode) {
        this.slideMode = slideMode;
    }

    public void setPraiseShareView(PraiseShareView praiseShareView) {
        this.praiseShareView = praiseShareView;
    }

    /**
     * Does nothing if the reflective lookup failed. If the field holds null, invoking the instance
     * method throws a NullPointerException, which is swallowed here like any other failure.
     */
    public static void stopFling(ListView listView) {
        if (endFlingMethod != null) {
            try {
                endFlingMethod.invoke(flingRunnableField.get(listView));
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Each gesture starts with an empty tracker. The tracker is obtained lazily and dropped in
        // handleActionUp once a drag ends.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && velocityTracker != null) {
            velocityTracker.clear();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(motionEvent);
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each handler returns true to consume the event and skip ListView's own handling,
                // or false to fall through to super.
                if (!handleActionDown(motionEvent)) {
                    break;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!handleActionMove(motionEvent)) {
                    break;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!handleActionUp(motionEvent)) {
                    break;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel reports a release with zero distance and zero velocity, then resets the
                // drag state.
                if (isDragging) {
                    praiseShareView.onRelease(0, 0, 0, 0);
                }
                downX = 0;
                downY = 0;
                isDragging = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    public boolean handleActionDown(MotionEvent motionEvent) {
        downX = motionEvent.getX();
        downY = motionEvent.getY();
        touchedPosition = pointToPosition((int) downX, (int) downY);
        // -1 (ListView.INVALID_POSITION) means no row is under the finger. The down is consumed,
        // so ListView never sees it.
        if (touchedPosition == -1) {
            return true;
        }
        // Footer rows are skipped because getCount includes them. getChildAt uses on-screen
        // indexes, so position 12 with first visible 10 is child 2.
        if (touchedPosition < getAdapter().getCount() - getFooterViewsCount()) {
            View childView = getChildAt(touchedPosition - getFirstVisiblePosition());
            if ((childView instanceof NearItemView)) {
                praiseShareView.attachTo((NearItemView) childView);
            }
        }
        // The down still reaches ListView, so normal scrolling and clicks keep working.
        return false;
    }

    public boolean handleActionMove(MotionEvent motionEvent) {
        float deltaX = motionEvent.getX() - downX;
        float deltaY = motionEvent.getY() - downY;
        // With a touch slop of 16, a move of dx 20 and dy 5 starts a drag, while dx 20 and dy 20
        // does not. Once set, isDragging stays true until up or cancel.
        if (slideMode == 0 && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop) {
            isDragging = true;
        }
        // While the share panel is shown or praise or share is active, moves that are not a drag
        // are swallowed so the list does not scroll.
        if ((!isDragging) && ((praiseShareView.isShareShown()) || (praiseShareView.isShareActive())
                || (praiseShareView.isPraiseActive())))
            return true;
        if (isDragging) {
            // deltaX is the total offset from the down point, not the change since the last move.
            praiseShareView.onDragOffset(deltaX);
            return true;
        }
        return false;
    }

    public boolean handleActionUp(MotionEvent motionEvent) {
        if (!isDragging) {
            // A tap while the share panel is open closes the panel instead of clicking the row.
            if (praiseShareView.isShareShown()) {
                praiseShareView.hideShare();
                return true;
            }
            return false;
        }
        blocked = false;
        float deltaX = motionEvent.getX() - downX;
        float deltaY = motionEvent.getY() - downY;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(motionEvent);
        }
        // Units of 1000 give pixels per second. The absolute values drop direction, which deltaX
        // still carries.
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = Math.abs(velocityTracker.getXVelocity());
        float velocityY = Math.abs(velocityTracker.getYVelocity());
        praiseShareView.onRelease(deltaX, deltaY, velocityX, velocityY);
        // The tracker is recycled, so the next gesture obtains a fresh one.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downX = 0;
        downY = 0;
        isDragging = false;
        return true;
    }

    // 通过反射取得 ListView 内部的 fling 任务及其停止方法
    static {
        // Runs once when the class loads. If the field or method is missing on the running
        // platform, endFlingMethod stays null and stopFling does nothing.
        try {
            flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
            flingRunnableField.setAccessible(true);
            endFlingMethod = flingRunnableField.getType().getDeclaredMethod("endFling");
            endFlingMethod.setAccessible(true);
        } catch (Exception ignored) {
            endFlingMethod = null;
        }
    }
}
