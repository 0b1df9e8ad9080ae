/*
 * Shows a countdown in a TextView, fading each number, and notifies a listener when it ends. start
 * posts one tick immediately plus count more ticks spaced 1000 ms apart on the handler. Each tick
 * shows remainingCount and decrements it. The first tick that finds it at zero hides the view,
 * sets finished, and calls the listener. With count 3, the ticks at 0, 1 and 2 s show 3, 2 and 1,
 * and the tick at 3 s ends the countdown.
 */
package cn.lanrabex.social.video.record.view;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class CountDownAnimation {

    private int count;
    Animation animation;
    TextView textView;
    CountDownListener listener;
    int remainingCount;
    /**
     * Starts true, so isFinished is true before the first start.
     */
    boolean finished = true;
    /**
     * Bound to the looper of the thread that builds this object, so all ticks run on that thread.
     */
    private Handler handler = new Handler();
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {

            if (remainingCount > 0) {

                textView.setText(new StringBuilder(String
                        .valueOf(remainingCount)).toString());
                textView.startAnimation(animation);

                remainingCount--;

            } else {
                textView.setVisibility(View.GONE);
                finished = true;

                if (listener != null) {
                    listener.onCountDownEnd(CountDownAnimation.this);
                }
            }
        }
    };

    public CountDownAnimation(TextView textView, int startingNumber) {
        this.textView = textView;
        this.count = startingNumber;
        this.animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(1000);
    }

    public boolean isFinished() {
        return finished;
    }

    public void start() {

        finished = false;
        // Removes ticks left over from an earlier run, so restarting does not interleave two
        // countdowns.
        handler.removeCallbacks(tickRunnable);
        textView.setText(new StringBuilder(String.valueOf(count)).toString());
        textView.setVisibility(View.VISIBLE);
        remainingCount = count;
        handler.post(tickRunnable);

        for (int i = 1; i <= count; i++) {
            handler.postDelayed(tickRunnable, i * 1000);
        }
    }

    public void stop() {
        finished = true;
        // Removing the pending ticks means the listener is never called after stop.
        handler.removeCallbacks(tickRunnable);
        textView.setText("");
        textView.setVisibility(View.GONE);
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        // A zero duration is replaced with 1000 ms so the fade matches the tick spacing.
        if (this.animation.getDuration() == 0) {
            this.animation.setDuration(1000);
        }
    }

    public void setCount(int count) {
        // Takes effect on the next start.
        this.count = count;
    }

    public void setListener(CountDownListener listener) {
        this.listener = listener;
    }

    public interface CountDownListener {
        public void onCountDownEnd(CountDownAnimation animation);
    }
}
