/*
 * Ring-timer task: each run logs and increments the activity's ring counter, then posts message 1
 * so ChatHandler can check the 40-second no-answer limit.
 */
package cn.lanrabex.social.ui.Activity;

import cn.lanrabex.social.library.Utils.LogUtil;

import java.util.TimerTask;

class CallTimerTask extends TimerTask
{
    final VideoChatMain owner;

    CallTimerTask(VideoChatMain videochatmain)
    {
        owner = videochatmain;
    }

    public void run()
    {//计时器
        LogUtil.logDebug(owner.logTag, (new StringBuilder()).append("接听计时：").append(owner.ringSeconds).toString());
        owner.ringSeconds = 1 + owner.ringSeconds;
        // The handler belongs to the main thread, so this is how the Timer thread reaches the UI.
        owner.handler6.sendEmptyMessage(1);
    }
}
