package cn.lanrabex.social.video.beautify.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;

/**
 * Images of a sequence, from a single image file or a folder of images in name order.
 */
public class ImageSeqAsset extends Asset {

	private File[] files;

	public ImageSeqAsset() {
		setType(AssetType.IMAGE);
	}

	private File[] getFiles() {
		if (files == null) {
			File file = new File(getUri().getPath());
			files = file.isDirectory() ? file.listFiles() : new File[] { file };
			Arrays.sort(files);
		}
		return files;
	}

	public int getImageCount() {
		return getFiles().length;
	}

	public Bitmap getImage(int index) {
		return BitmapFactory.decodeFile(getFiles()[index].getPath());
	}
}
