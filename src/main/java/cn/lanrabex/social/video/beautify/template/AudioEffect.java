/*
 * Plays audio through Android MediaPlayer in two ways: a per-instance player started by play and
 * freed by stop, and one static shared player that playShared replaces on each call and whose
 * volume follows a static mute flag. Both kinds are created from the context held in
 * VideoBeautifyContext.
 */
package cn.lanrabex.social.video.beautify.template;

import android.media.MediaPlayer;
import android.net.Uri;

import cn.lanrabex.social.video.beautify.model.VideoBeautifyContext;

public class AudioEffect extends Effect {

	private MediaPlayer player = null;
	/**
	 * Static player shared by all instances; playShared releases and replaces it, and stopShared
	 * leaves it null.
	 */
	private static MediaPlayer sharedPlayer = new MediaPlayer();

	/**
	 * Kept across shared players so that a player created after setMuted still starts at the muted
	 * volume.
	 */
	private static boolean muted = false;

	protected void play(Uri uri) {
		if (uri != null) {
			// MediaPlayer.create returns null when the source cannot be prepared; the player then
			// stays null and stop does nothing.
			player = MediaPlayer.create(VideoBeautifyContext.getInstance().getContext(), uri);
			if (player != null) {
				player.setVolume(1f, 1f);
				player.start();
			}
		}
	}

	public void stop() {
		if (player != null) {
			// Errors from stop or release are printed and the field is cleared anyway, so a second
			// stop is a no-op.
			try {
				player.stop();
				player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stop();
	}

	public static void playShared(Uri uri) {
		// Releasing the previous shared player first means two shared tracks never play at once.
		stopShared();
		sharedPlayer = MediaPlayer.create(VideoBeautifyContext.getInstance().getContext(), uri);
		if (sharedPlayer == null) {
			return;
		}
		if (muted) {
			sharedPlayer.setVolume(0, 0);
		} else {
			sharedPlayer.setVolume(1f, 1f);
		}
		sharedPlayer.start();
	}

	public static void setMuted(boolean bool) {
		muted = bool;
		MediaPlayer player = sharedPlayer;
		try {
			if (player != null) {
				// Volume 0 silences both channels and 1 restores full volume.
				if (bool) {
					sharedPlayer.setVolume(0, 0);
				} else {
					sharedPlayer.setVolume(1f, 1f);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void stopShared() {
		if (sharedPlayer != null) {
			try {
				sharedPlayer.stop();
				sharedPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			sharedPlayer = null;
		}
	}

}
