/*
 * Defers startCall with the prepared contact list to a later main-looper turn, after onCreate has
 * returned.
 */
package cn.lanrabex.social.ui.Activity;

import java.util.ArrayList;

class StartCallRunnable
	implements Runnable
{

    final VideoChatMain owner;
    private final ArrayList contacts;

    StartCallRunnable(VideoChatMain videochatmain, ArrayList arraylist)
    {
        owner = videochatmain;
        contacts = arraylist;
    }

    public void run()
    {
        owner.startCall(contacts);
    }
}
