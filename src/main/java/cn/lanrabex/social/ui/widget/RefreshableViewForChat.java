/*
 * Only the two standard view constructors, each passed straight to NewsRefreshableView, which
 * supplies all of its behaviour.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 聊天界面下拉加载更早消息的容器
 */
public class RefreshableViewForChat extends NewsRefreshableView {

    public RefreshableViewForChat(Context context) {
        super(context);
    }

    public RefreshableViewForChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
