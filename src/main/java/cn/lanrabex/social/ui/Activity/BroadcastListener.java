/*
 * Adapts the broadcast SDK's listener to the video chat activity by forwarding each received
 * action, type and bundle unchanged to VideoChatMain.onBroadcast.
 */
package cn.lanrabex.social.ui.Activity;

import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;

class BroadcastListener
	implements DataBroadcast.DataBroadcasterListener
{

    final VideoChatMain owner;

    BroadcastListener(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void onReceive(String s, int i, Bundle bundle)
    {
        owner.onBroadcast(s, i, bundle);
    }
}
