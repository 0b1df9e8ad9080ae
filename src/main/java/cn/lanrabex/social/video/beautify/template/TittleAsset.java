/*
 * Tags each new asset as a title by setting its type to TITTLE at construction.
 */
package cn.lanrabex.social.video.beautify.template;

public class TittleAsset extends Asset {

	public TittleAsset() {
		setType(AssetType.TITTLE);
	}
}
