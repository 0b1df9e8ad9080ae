/*
 * No-op HTTP callback for call-record uploads from sendTimeRecord. Replies and failures are both
 * dropped, so a lost record is neither retried nor shown.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;

class SilentRecordCallback
	implements IAsyncHttpResultCallback
{

    final VideoChatMain owner;

    SilentRecordCallback(VideoChatMain videochatmain)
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
