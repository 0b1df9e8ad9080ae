/*
 * Main-thread handler that turns message codes from the activity and its ring timer into
 * end-of-call and visibility changes.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obvalin.teatalkavsdk.AVControl;

class ChatHandler extends Handler
{
    final VideoChatMain owner;

    ChatHandler(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            // Codes 6 (refused) and 7 (peer quit or hung up) arrive 2 seconds after the tip. They
            // return the state and timer text to the caller as RESULT_OK (-1) and close the
            // screen.
            case 6:
            case 7:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("state", owner.chatState);
                bundle.putString("timer", owner.timerText);
                intent.putExtras(bundle);
                owner.setResult(-1, intent);
                owner.finish();
                return;

            case 1:
                // Message 1 comes once per ring tick. At 40 ticks with no answer, the call is hung
                // up, the state is set to 5 and the ring timer is stopped. The screen closes 1.2 s
                // after sendMessage.
                if (owner.ringSeconds >= 40)
                {
                    AVControl.inst().hangup(owner.sessionId);
                    owner.chatState = 5;
                    owner.chatTimer.cancel();
                    owner.sendMessage("对方无应答", 104);
                    (new Handler()).postDelayed(new FinishRunnable(this), 1200L);
                }
                return;

            // Code 20 comes one second after a mobile-network tip. It shows the timer and hides
            // the tip and the info bar.
            case 20:
                owner.timerView.setVisibility(0);
                owner.setInfoVisible(false);
                return;
        }
    }
}
