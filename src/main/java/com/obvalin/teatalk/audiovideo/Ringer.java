/*
 * Plays an alert sound or vibration to match the device ringer mode, and stops it again. In
 * playRingtoneOrVibrate, silent mode does nothing and vibrate mode vibrates once. Normal mode
 * plays the default notification tone on the music stream, vibrating first if the ringer vibrate
 * setting is on. stop() halts whichever of player, vibrator and ringtone are held and clears all
 * three, so the next alert fetches them anew. requestFocus and abandonFocus take and release
 * transient music-stream focus using the same listener.
 */
package com.obvalin.teatalk.audiovideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.android.api.d.SdkVersion;

public class Ringer {
    private MediaPlayer        player;
    private Vibrator           vibrator;
    private Ringtone           ringtone;
    private Context            context;
    private AudioManager       audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    public Ringer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void playRingtoneOrVibrate() {
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrate(false);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON) {
                    vibrate(false);
                }

                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
                ringtone.setStreamType(AudioManager.STREAM_MUSIC);
                ringtone.stop();
                ringtone.play();

                break;
        }
    }

    @SuppressLint("NewApi")
    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }

            player.release();
        }

        // From Ice Cream Sandwich on, the vibrator is cancelled only if the device reports having
        // one; on earlier versions it is cancelled whenever one was fetched.
        if (SdkVersion.isIcsOrLater()) {
            Vibrator vibrator = this.vibrator;
            if (vibrator != null && vibrator.hasVibrator())
                this.vibrator.cancel();
        } else {
            if (this.vibrator != null)
                this.vibrator.cancel();
        }
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        player = null;
        vibrator = null;
        ringtone = null;
    }

    public void vibrate(boolean loop) {

        if (this.vibrator == null)
            this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

        long[] pattern = { 1000, 1000 };
        // The pattern waits 1000 ms and then vibrates for 1000 ms. A repeat index of -1 plays it
        // once; 0 repeats it from the start until cancel() is called.
        int idx = loop ? 0 : -1;

        vibrator.vibrate(pattern, idx);

    }

    public void requestFocus() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
