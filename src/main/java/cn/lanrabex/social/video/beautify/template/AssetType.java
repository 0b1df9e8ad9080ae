/*
 * Kinds of asset that AssetMgr.createAsset can build, each mapped to one concrete asset class.
 */
package cn.lanrabex.social.video.beautify.template;

public enum AssetType {
	VIDEO, IMAGE, AUDIO, TITTLE
}
