package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 附近和个人空间的下拉刷新容器
 */
public class RefreshableView extends NewsRefreshableView {

    public RefreshableView(Context context) {
        super(context);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
