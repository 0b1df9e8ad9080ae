/*
 * Single callback that delivers a video player's new state as an int.
 */
package cn.lanrabex.social.ui.listener;

public interface VideoPlayerStateChangedCallback {
	public void videoPlayerStateChanged(int videoState);
}
