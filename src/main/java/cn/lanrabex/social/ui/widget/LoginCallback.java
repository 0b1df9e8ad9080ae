/*
 * Base for every login-page request callback; each subclass supplies only onSuccess. onStart posts
 * message 102 to the activity's handler. onFailure clears the activity's isBlocked flag and posts
 * 104 with the server's result string as obj.
 */
package cn.lanrabex.social.ui.widget;

import android.os.Message;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.ui.Activity.LoginVideoPlayingActivity;

/**
 * 登录子页面请求的回调：开始时显示进度(102)，失败时显示服务器的提示(104)
 */
abstract class LoginCallback implements IAsyncHttpResultCallback {
    private LoginVideoPlayingActivity activity;

    LoginCallback(LoginVideoPlayingActivity activity) {
        this.activity = activity;
    }

    public void onStart() {
        activity.getHandler().sendEmptyMessage(102);
    }

    public void onFailure(String result, int status) {
        // Clearing the flag that RegisterView sets before its request lets the back key work again
        // after a failed call.
        activity.isBlocked = false;
        Message message = Message.obtain();
        message.what = 104;
        message.obj = result;
        activity.getHandler().sendMessage(message);
    }
}
