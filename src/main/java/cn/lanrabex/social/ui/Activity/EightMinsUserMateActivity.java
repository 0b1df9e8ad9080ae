/*
 * Shows the host user and the matched peer on a success view. Two seconds later it opens the video
 * chat screen for that peer and closes itself. The matched users arrive as a serialized list in
 * the userInfo extra. The peer is the last entry whose id differs from the host's. instance points
 * at the live activity from onCreate until onDestroy.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.widget.UserMateItemView;

import java.util.List;

/**
 * 8分钟匹配成功界面：显示自己和匹配到的用户，2秒后进入8分钟视频聊天
 */
public class EightMinsUserMateActivity extends BaseActivity {

    public static EightMinsUserMateActivity instance = null;

    private Handler startHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eight_mins_user_mate);
        instance = this;
        List<UserInfo> users = (List<UserInfo>) getIntent().getSerializableExtra("userInfo");
        long hostUserId = AccountManager.getInstance(this).getHostUserId();
        UserInfo peer = null;
        // If no entry differs from the host's id, peer stays null and null is shown and passed on.
        for (UserInfo user : users) {
            if (user.getUserId() != hostUserId)
                peer = user;
        }
        UserMateItemView mateView = (UserMateItemView) findViewById(R.id.user_mate_view);
        mateView.setUser(AccountManager.getInstance(this).getHostUser().getUserInfo());
        mateView.setPeerUser(peer);
        mateView.setVisibility(UserMateItemView.STATE_SUCCESS);
        final UserInfo target = peer;
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 视频聊天界面依赖音视频SDK，按类名启动
                Intent intent = new Intent().setClassName(EightMinsUserMateActivity.this, "cn.lanrabex.social.ui.Activity.VideoChatMain");
                intent.putExtra("userInfo", target);
                intent.putExtra("chatVideoType", 2);
                intent.putExtra("from", 1);
                // The room id is forwarded unchanged from the intent that opened this screen.
                intent.putExtra("roomId", getIntent().getStringExtra("roomId"));
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback keeps a destroyed screen from launching the chat.
        startHandler.removeCallbacksAndMessages(null);
        instance = null;
    }
}
