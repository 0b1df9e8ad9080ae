package cn.lanrabex.social.video.record.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the activity passed at construction; receiving any broadcast has no effect.
 */
public class FinishReceiver extends BroadcastReceiver {

    private final Activity activity;

    public FinishReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
