/*
 * Factory that maps an asset type to its concrete asset class, builds it by reflection through the
 * no-argument constructor, and gives it the URI and a generated name.
 */
package cn.lanrabex.social.video.beautify.template;

import android.net.Uri;

public class AssetMgr {
	
	public static Asset createAsset(AssetType type, Uri uri) {
		Asset asset = null;
		switch (type) {
		case VIDEO:
			asset = AssetMgr.instantiate(VideoAsset.class, uri);
			break;
		case IMAGE:
			asset = AssetMgr.instantiate(ImageSeqAsset.class, uri);
			break;
		case AUDIO:
			asset = AssetMgr.instantiate(AudioAsset.class, uri);
			break;
		case TITTLE:
			asset = AssetMgr.instantiate(TittleAsset.class, uri);
			break;

		default:
			throw new IllegalStateException("No asset of that type!");
		}
		return asset;
	}

	private static Asset instantiate(Class<? extends Asset> c, Uri uri) {
		Asset asset = null;
		try {
			asset = c.newInstance();
			asset.setUri(uri);
			// The name is the type's enum name followed by the current time in milliseconds;
			// because getType is called here, a type still null after construction throws and the
			// asset comes back null.
			asset.setName(asset.getType().toString() + System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
			asset = null;
		}
		return asset;
	}

}
