/*
 * Enlarges a view's tappable area by expandPx on each side, by installing a TouchDelegate on its
 * parent.
 */
package cn.lanrabex.social.video.beautify.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchUtil {
    /**
     * 扩大某视图的触发区域
     */
    public static void expandTouchArea(final View view,final int expandPx){
        // The view must already be attached to a parent that is a View, or this cast fails.
        final View parentView = (View) view.getParent();
        // The work is posted so the hit rect is read after layout, when bounds are set. For
        // example, a 40x40 rect with expandPx 10 becomes 60x60. A parent holds one delegate, so a
        // later call replaces the earlier one.
        parentView.post(new Runnable() {
            @Override
            public void run() {
                Rect bound = new Rect();
                //拿到view的bounds
                view.getHitRect(bound);
                bound.top -= expandPx;
                bound.bottom += expandPx;
                bound.left -= expandPx;
                bound.right += expandPx;
                //把view的触发区域设置给他的父view
                parentView.setTouchDelegate(new TouchDelegate(bound, view));
            }
        });
    }
}
