/*
 * Switches audio output between speaker and earpiece through one lazily fetched AudioManager kept
 * in static fields, and can later put back the earlier mode. The mode is saved when the manager is
 * first fetched or when saveAudioState runs. Only saveAudioState also saves the speakerphone flag,
 * so calling restoreAudioState after enableSpeaker alone sets speakerphone to false.
 */
package com.obvalin.teatalk.util;

import android.content.Context;
import android.media.AudioManager;

import com.obvalin.teatalk.application.RCSAppContext;

public class AudioRouter {

    private static AudioManager audioManager;
    private static int savedMode;
    private static boolean savedSpeakerOn;
    private static boolean routingChanged;

    public static boolean isSpeakerOn() {
        // Reports false until a routing method has changed routing and so fetched the manager.
        if (! routingChanged) return false;
        return audioManager.isSpeakerphoneOn();
    }

    public static int enableSpeaker() {
        try {
            // With a cached manager the route changes and ROUTE_SPEAKER is returned. The first
            // call, which fetches the manager and saves its mode, returns 0, as does any
            // exception.
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                
                return AudioManager.ROUTE_SPEAKER;
            }

            audioManager = (AudioManager) RCSAppContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            routingChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int enableEarpiece() {
        try {
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
                return AudioManager.ROUTE_EARPIECE;
            }
            
            audioManager = (AudioManager) RCSAppContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(false);
            routingChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void saveAudioState() {
        if (audioManager == null) {
            audioManager = (AudioManager) RCSAppContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        // Always overwrites the saved mode and speaker flag, then forces in-call earpiece output.
        savedMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);
        routingChanged = true;
    }

    public static boolean isWiredHeadsetConnected() {
        if(audioManager == null) return false;
        return audioManager.isWiredHeadsetOn();
    }
    
    public static void restoreAudioState() {
        if (audioManager == null) return;

        // Does nothing until some method has changed routing. The saved values are not cleared, so
        // repeated calls apply them again.
        if (routingChanged) {
            audioManager.setMode(savedMode);
            audioManager.setSpeakerphoneOn(savedSpeakerOn);
        }
    }
}
