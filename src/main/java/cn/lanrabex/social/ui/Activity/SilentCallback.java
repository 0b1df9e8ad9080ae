/*
 * No-op HTTP callback used when leaving a room. Start, success and failure are all ignored, so the
 * room exit is fire-and-forget.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;

class SilentCallback
	implements IAsyncHttpResultCallback
{

    final VideoChatMain owner;

    SilentCallback(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void onStart()
    {
    }

    public void onSuccess(Object obj)
    {
    }

    public void onFailure(String s, int i)
    {
    }
}
