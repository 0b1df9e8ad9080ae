/*
 * A ListView that lets a horizontal drag on a row move a PraiseShareView instead of scrolling the
 * list. onTouchEvent feeds each event into a VelocityTracker and hands DOWN, MOVE and UP to the
 * handler methods; a true result consumes the event, otherwise ListView handles it normally. DOWN
 * attaches the share view to the row under the finger, MOVE decides whether a horizontal drag has
 * begun and passes offsets, and UP or CANCEL end the drag through onRelease. MOVE and UP call the
 * share view every time, so setShareView must run before touches arrive.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.lanrabex.social.library.Utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NewsListView extends ListView
{

    private String TAG = "NewsListView";

    public NewsListView(Context context){
        super(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public NewsListView(Context context, AttributeSet attrs){
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    boolean scrolling;
    private float downX, downY;
    private PraiseShareView shareView;
    /**
     * touchMode defaults to 0, so the list is in NEAR mode unless setTouchMode sets another value.
     */
    public static final int NEAR = 0;
    private int touchMode;
    private boolean horizontalDrag;
    private int touchedPosition;
    private int touchSlop;
    private VelocityTracker velocityTracker;

    public void setTouchMode(int mode){
        this.touchMode = mode;
    }

    public void setShareView(PraiseShareView shareView){
        this.shareView = shareView;
    }

    /**
     * Resolved once when the class loads: AbsListView's private fling runnable field and the
     * endFling method of that field's type. If either lookup fails, endFlingMethod stays null and
     * endFling does nothing.
     */
    private static Field flingRunnableField = null;
    private static Method endFlingMethod = null;
    static{
        try{
            flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
            flingRunnableField.setAccessible(true);

            // 在mFlingRunnable的类中获取endFling方法
            endFlingMethod = flingRunnableField.getType().getDeclaredMethod("endFling");
            endFlingMethod.setAccessible(true);

        }catch (Exception e){
            endFlingMethod = null;
        }
    }

    /**
     * Stops an ongoing fling on any ListView by calling endFling on its fling runnable; reflection
     * failures are swallowed, leaving the fling running.
     */
    public static void endFling(ListView listView){
        if(null != endFlingMethod){
            try{
                Object obFlingRunnable = flingRunnableField.get(listView);
                endFlingMethod.invoke(obFlingRunnable);
            }catch (Exception e){

            }
        }
    }

    // 事件处理，true 是我玩，false 是你玩
    @Override
    public boolean onTouchEvent(MotionEvent ev){
        // The tracker is obtained lazily and cleared on each DOWN. After a drag, handleActionUp
        // takes it, recycles it and nulls the field, so the next event obtains a fresh one.
        if(velocityTracker == null){
            velocityTracker = VelocityTracker.obtain();
        }
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN){
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                if(handleActionDown(ev)){
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(handleActionMove(ev)){
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(handleActionUp(ev)){
                    return true;
                }
                break;
            // A cancelled drag is released with zero offsets and velocities, and the drag flag is
            // reset.
            case MotionEvent.ACTION_CANCEL:
                if(horizontalDrag){
                    shareView.onRelease(0, 0, 0, 0);
                    horizontalDrag = false;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public boolean handleActionDown(MotionEvent ev){
        downX = ev.getX();
        downY = ev.getY();
        touchedPosition = pointToPosition((int) downX, (int) downY);
        // A DOWN that hits no row is consumed, so ListView never starts a press or scroll from
        // empty space.
        if(touchedPosition == AdapterView.INVALID_POSITION){
            return true;
        }

        // Expects a row to be a LinearLayout whose second child is a RelativeLayout, and attaches
        // the share view to every NearItemView inside it; rows with any other structure make no
        // attachTo call.
        if(touchedPosition < getAdapter().getCount()){
            ViewGroup item = (ViewGroup) getChildAt(touchedPosition - getFirstVisiblePosition());
            if(item instanceof LinearLayout){
                LinearLayout listItem = (LinearLayout) item;
                if(listItem.getChildAt(1) instanceof RelativeLayout){
                    RelativeLayout itemContent = (RelativeLayout) listItem.getChildAt(1);
                    for(int i = 0; i < itemContent.getChildCount(); i++){
                        if(itemContent.getChildAt(i) instanceof NearItemView){
                            shareView.attachTo((NearItemView) itemContent.getChildAt(i));
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean handleActionMove(MotionEvent ev){
        float deltaX = ev.getX() - downX;
        float deltaY = ev.getY() - downY;
        // In NEAR mode only, e.g. with slop 16, dx 20 and dy 5 start a horizontal drag. Once set,
        // it holds until UP or CANCEL.
        if(touchMode == NEAR && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop){
            horizontalDrag = true;
        }

        // While the share panel is shown or praise or share is active, vertical moves are consumed
        // so the list does not scroll under it.
        if(!horizontalDrag && (shareView.isShareShown() || shareView.isShareActive() || shareView.isPraiseActive())){
            return true;
        }
        if(horizontalDrag){
            LogUtil.logDebug(TAG, "deltaX--" + deltaX);
            shareView.onDragOffset(deltaX);
            return true;
        }
        return false;
    }

    public boolean handleActionUp(MotionEvent ev){
        // A tap without a drag while the share panel is shown closes it and consumes the UP.
        if(!horizontalDrag){
            if(shareView.isShareShown()){
                shareView.hideShare();
                return true;
            }
            return false;
        }

        scrolling = false;

        float deltaX = ev.getX() - downX;
        float deltaY = ev.getY() - downY;

        VelocityTracker vt = velocityTracker;
        velocityTracker = null;
        // If the tracker is missing, a one-event tracker built from the UP event is used instead.
        if(vt == null){
            vt = VelocityTracker.obtain();
            vt.addMovement(ev);
        }
        // Units of 1000 give pixels per second; onRelease receives absolute speeds, so direction
        // comes only from deltaX and deltaY.
        vt.computeCurrentVelocity(1000);
        float xV = Math.abs(vt.getXVelocity());
        float yV = Math.abs(vt.getYVelocity());

        shareView.onRelease(deltaX, deltaY, xV, yV);
        if(vt != null){
            vt.recycle();
        }

        // Resets the drag state so the next gesture starts from a new DOWN.
        downX = 0;
        downY = 0;
        horizontalDrag = false;
        return true;
    }
}
