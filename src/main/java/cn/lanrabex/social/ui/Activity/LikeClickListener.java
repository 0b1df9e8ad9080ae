/*
 * Click handler for the like button in the eight-minute layout. It sends likeUser for the peer's
 * user id, and LikeCallback reports only failures.
 */
package cn.lanrabex.social.ui.Activity;

import android.view.View;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;

class LikeClickListener
	implements android.view.View.OnClickListener
{

    final VideoChatMain owner;

    LikeClickListener(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void onClick(View view)
    {
        AccountManager.getInstance(owner).actionHttp.likeUser(owner.userInfo.getUserId(), new LikeCallback(this));
    }
}
