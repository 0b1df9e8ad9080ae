/*
 * Click handler for the follow button in the eight-minute layout. It sends the peer's user id to
 * addFriend and reports the outcome through FollowCallback.
 */
package cn.lanrabex.social.ui.Activity;

import android.view.View;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;

// 关注
class FollowClickListener
	implements android.view.View.OnClickListener
{

    final VideoChatMain owner;

    FollowClickListener(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void onClick(View view)
    {
        AccountManager.getInstance(owner).actionHttp.addFriend(owner.userInfo.getUserId(), 1, new FollowCallback(this));
    }
}
