/*
 * Keeps at most one AudioPlayer in a static field and runs its blocking play loop on a fresh
 * thread for each playAudio call. Starting new audio stops the previous player first. pause, stop
 * and pushAudioData act on whichever player is current and do nothing when there is none.
 */
package com.renrelor.video.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PlayAudioUtils {

    private static AudioPlayer player = null;
    
    public static void playAudio(Context context, String path) {
        File file;
        FileInputStream stream;
        try {
            file = new File(path);
            // The file is opened before the old player is touched, so a missing file leaves
            // current playback running.
            stream = new FileInputStream(file);
            
            if (player != null) {
                stopAudio();
                player = null;
            }
            Log.d("==========", "playAudio, path: " + path);
            player = new AudioPlayer(stream, context);
            Thread thread = new Thread(new PlayAudioRunnable(player));
            thread.start();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } 
    }
    
    public static void pushAudioData(byte[] data, int size) {
        if (player != null) {
            player.writeTrackData(data, size);
        }
    }
    
    public static void pauseAudio() {
        if (player != null) {
            try {
                player.pause();
            } catch(IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void stopAudio() {
        if (player != null) {
            try {
                player.stop();
                // The field is cleared only when stop returns normally; if stop throws
                // IllegalStateException, the old player stays referenced.
                player = null;
            } catch(IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * run the method need to new thread
     *
     */
    private static class PlayAudioRunnable implements Runnable {
        /**
         * Each runnable holds its own player, so a later playAudio that replaces the static field
         * does not redirect this thread.
         */
        private AudioPlayer player = null;
        
        PlayAudioRunnable(AudioPlayer player) {
            this.player = player;
        }
        @Override
        public void run() {
            try {
                player.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    
}
