/*
 * A plain View that forwards each touch event to the target given by setTarget and returns the
 * target's result; with no target it handles touches as an ordinary View.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class NearOffsetView extends View
{

    public NearOffsetView(Context context){
        super(context);
    }

    public NearOffsetView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    protected View target;

    public void setTarget(View target){
        this.target = target;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(target != null){
            return target.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
