/*
 * Media clip whose asset is audio and whose effect is an AudioEffect; prepare creates the effect
 * on first use and starts playing the asset's URI, and release stops playback and frees the asset.
 */
package cn.lanrabex.social.video.beautify.template;

public class AudioClip extends MediaClip {

	@Override
	public Asset getAsset() {
		return getAudioAsset();
	}

	@Override
	public Effect getEffect() {
		return getAudioEffect();
	}

	public AudioEffect getAudioEffect() {
		return (AudioEffect) super.getEffect();
	}

	private void createEffect() {
		setEffect(new AudioEffect());
	}

	/**
	 * An audio asset must be set beforehand, since its URI is read here without a null check.
	 */
	public void prepare() {
		if (super.getEffect() == null) {
			createEffect();
		}

		getAudioEffect().play(getAudioAsset().getUri());
	}

	public void release() {
		if (getAudioEffect() != null) {
			getAudioEffect().stop();
		}
		if (getAudioAsset() != null) {
			getAudioAsset().release();
		}
	}

	public AudioAsset getAudioAsset() {
		return (AudioAsset) super.getAsset();
	}

}
