package cn.lanrabex.social.video.beautify.template;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class FilterUtils {

	/**
	 * A filter with an asset lays the asset's frames over the video; otherwise its name, the
	 * theme id of VideoBeautifyConfig.xml, picks the GPUImage filter. Unknown names pass the
	 * image through.
	 */
	public static GPUImageFilter createGpuFilter(Filter filter) {
		if (filter.getAsset() != null) {
			return new GPUImageNormalBlendFilter();
		}
		String name = String.valueOf(filter.getName());
		if (name.equals("sepia")) {
			return new GPUImageSepiaFilter();
		} else if (name.equals("grayscale")) {
			return new GPUImageGrayscaleFilter();
		} else if (name.equals("saturation")) {
			return new GPUImageSaturationFilter();
		} else if (name.equals("vignette")) {
			return new GPUImageVignetteFilter();
		} else if (name.equals("sketch")) {
			return new GPUImageSketchFilter();
		} else if (name.equals("toon")) {
			return new GPUImageToonFilter();
		}
		return new GPUImageFilter();
	}
}
