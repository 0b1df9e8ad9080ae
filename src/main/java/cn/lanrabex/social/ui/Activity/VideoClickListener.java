/*
 * Tap handler on the remote video. It flips localVideoSwapped and shows or hides the info bar and
 * tip text to match, so each tap toggles their visibility.
 */
package cn.lanrabex.social.ui.Activity;

import android.view.View;

class VideoClickListener
	implements android.view.View.OnClickListener
{

    final VideoChatMain owner;

    VideoClickListener(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void onClick(View view)
    {
        // 点击对方视频时切换信息条的显示
        if (owner.localVideoSwapped)
        {
            owner.setInfoVisible(true);
            owner.localVideoSwapped = false;
        } else
        {
            owner.setInfoVisible(false);
            owner.localVideoSwapped = true;
        }
    }
}
