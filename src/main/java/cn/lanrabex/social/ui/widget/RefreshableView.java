/*
 * Lets NewsRefreshableView measure and lay out first, then sizes every child from index 2 onward
 * to exactly the list at index 1 and places it on the list's bounds, so these children cover the
 * list. With only one or two children the loops do not run, and the list reference is never used.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 附近和个人空间的下拉刷新容器。列表(头部之后的第1个子视图)之后的子视图叠放在列表之上，与列表同样大小，
 * 如附近页的 nearContent
 */
public class RefreshableView extends NewsRefreshableView {

    public RefreshableView(Context context) {
        super(context);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass must run first so that the list already has its measured size here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View list = getChildAt(1);
        for (int i = 2; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(list.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(list.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass places the list first, so its left, top, right and bottom are final when
        // copied onto the overlays.
        super.onLayout(changed, l, t, r, b);
        View list = getChildAt(1);
        for (int i = 2; i < getChildCount(); i++)
            getChildAt(i).layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }
}
