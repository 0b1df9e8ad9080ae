/*
 * Dialog button handler that closes the video chat screen. It is used when the camera is
 * unavailable and no call was set up.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.DialogInterface;

class DismissClickListener
	implements DialogInterface.OnClickListener
{

    final VideoChatMain owner;

    DismissClickListener(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        owner.finish();
    }
}
