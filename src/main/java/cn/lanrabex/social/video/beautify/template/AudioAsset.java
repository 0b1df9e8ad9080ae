package cn.lanrabex.social.video.beautify.template;

/**
 * A music or sound file played by an AudioClip; it holds only its uri.
 */
public class AudioAsset extends Asset {

	public AudioAsset() {
		setType(AssetType.AUDIO);
	}

	public void release() {
		setUri(null);
	}
}
