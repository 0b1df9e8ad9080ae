package cn.lanrabex.social.video.beautify.template;

/**
 * A clip on the timeline, in milliseconds: an asset shown over the whole video, with the effect
 * that renders it.
 */
public class MediaClip {

	private Asset asset;

	private Effect effect;

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public Effect getEffect() {
		return effect;
	}

	public void setEffect(Effect effect) {
		this.effect = effect;
	}

	public AssetType getAssetType() {
		return asset == null ? null : asset.getType();
	}

	public long getOffset() {
		return 0;
	}

	public long getDuration() {
		return getOutPoint() - getOffset();
	}

	public long getOutPoint() {
		return Long.MAX_VALUE;
	}

	public boolean isLoop() {
		return false;
	}
}
