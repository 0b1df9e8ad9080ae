/*
 * Delayed action posted by ChatHandler after a ring timeout. It packs the activity's chat state
 * and timer text into a result intent, logs both, sets RESULT_OK and finishes the activity.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;

import cn.lanrabex.social.library.Utils.LogUtil;

class FinishRunnable
	implements Runnable
{

    final ChatHandler owner;

    FinishRunnable(ChatHandler chathandler)
    {
        owner = chathandler;
    }

    public void run()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", owner.owner.chatState);
        bundle.putString("timer", owner.owner.timerText);
        LogUtil.logDebug(owner.owner.logTag, (new StringBuilder()).append("state = > ").append(owner.owner.chatState).toString());
        LogUtil.logDebug(owner.owner.logTag, (new StringBuilder()).append("timer = > ").append(owner.owner.timerText).toString());
        intent.putExtras(bundle);
        // Here timerText is still null, because only the one-to-one talk counter sets it and that
        // counter starts only once the call connects.
        owner.owner.setResult(-1, intent);
        owner.owner.finish();
    }
}
