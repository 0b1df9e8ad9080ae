/*
 * HTTP callback for a one-to-one call. On success it stores the server's call id in the activity,
 * then creates a solo AV session for the contacts with the activity as delegate.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.bean.RequestCall;

import com.obvalin.teatalkavsdk.AVControl;

import java.util.ArrayList;

class CreateCallCallback
	implements IAsyncHttpResultCallback
{


    final VideoChatMain owner;
    private final ArrayList contacts;

    CreateCallCallback(VideoChatMain videochatmain, ArrayList arraylist)
    {
        owner = videochatmain;
        contacts = arraylist;
    }

    public void onStart()
    {
    }

    public void onSuccess(Object obj)
    {
        RequestCall call = (RequestCall) obj;
        owner.callId = call.getCallId();
        AVControl.inst().create(true, AVControl.SessionType_Solo, contacts, owner);
    }

    /**
     * Failures are ignored: no session is created, and the ring timer ends the attempt after 40
     * seconds.
     */
    public void onFailure(String s, int i)
    {
    }
}
