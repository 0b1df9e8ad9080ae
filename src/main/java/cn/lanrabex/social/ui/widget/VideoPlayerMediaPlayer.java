/*
 * Adds a paused flag to MediaPlayer: pause sets it, and start, stop, reset and release clear it.
 * Each override calls the superclass first, so an IllegalStateException leaves the flag unchanged.
 */
package cn.lanrabex.social.ui.widget;

import android.media.MediaPlayer;

/**
 * 视频播放类
 */
public class VideoPlayerMediaPlayer extends MediaPlayer {

    /** 暂停状态 */
    private boolean paused;

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        paused = true;
    }

    @Override
    public void release() {
        super.release();
        paused = false;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        paused = false;
    }
    
	@Override 
	public void stop() throws IllegalStateException { 
	    super.stop(); 
	    paused = false; 
	} 
    

	@Override
	public void reset() {
		super.reset();
		paused = false;
	}
    /** 暂停状态 */
    public boolean isPaused() {
        return paused;
    }

}
