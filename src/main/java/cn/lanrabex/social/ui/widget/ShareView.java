/*
 * Clickable frame that registers itself as its own click listener in both constructors. setUser
 * and setVideo store the values that onClick puts into an intent for ShareWeiboDialogActivity. If
 * they are never called, the intent carries user id "0" and null name and video.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.Activity.ShareWeiboDialogActivity;

/**
 * 视频分享按钮：点击后以微博分享该用户的视频
 */
public class ShareView extends FrameLayout implements View.OnClickListener {

    private long userId;
    private String userName;
    private Video video;

    public ShareView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setUser(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), ShareWeiboDialogActivity.class);
        // The id is sent as a String; for example, 42 becomes "42".
        intent.putExtra("user_id", String.valueOf(userId));
        intent.putExtra("user_name", userName);
        // The Video object goes in through one of putExtra's object overloads, so the dialog
        // receives the whole bean.
        intent.putExtra("video_data", video);
        getContext().startActivity(intent);
    }
}
