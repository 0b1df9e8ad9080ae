// Stands in for FilterAdjuster of GPUImage's sample app (not part of the served gpuimage-library):
// maps a strength of 0-100 onto the adjustable value of a filter, or of each filter of a group.
// Two-sided values map so that 50 leaves the picture as it is.
package jp.co.cyberagent.android.gpuimage.util;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMixBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

public class GPUImageFilterTools {
	public static class FilterAdjuster {
		private final GPUImageFilter filter;

		public FilterAdjuster(GPUImageFilter filter) {
			this.filter = filter;
		}

		public void adjust(int percentage) {
			adjust(filter, percentage);
		}

		private static void adjust(GPUImageFilter filter, int percentage) {
			if (filter instanceof GPUImageFilterGroup) {
				for (GPUImageFilter member : ((GPUImageFilterGroup) filter).getFilters()) {
					adjust(member, percentage);
				}
			} else if (filter instanceof GPUImageMixBlendFilter) {
				((GPUImageMixBlendFilter) filter).setMix(range(percentage, 0f, 1f));
			} else if (filter instanceof GPUImageColorMatrixFilter) {
				((GPUImageColorMatrixFilter) filter).setIntensity(range(percentage, 0f, 1f));
			} else if (filter instanceof GPUImageOpacityFilter) {
				((GPUImageOpacityFilter) filter).setOpacity(range(percentage, 0f, 1f));
			} else if (filter instanceof GPUImageBrightnessFilter) {
				((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1f, 1f));
			} else if (filter instanceof GPUImageContrastFilter) {
				((GPUImageContrastFilter) filter).setContrast(range(percentage, 0f, 2f));
			} else if (filter instanceof GPUImageSaturationFilter) {
				((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0f, 2f));
			} else if (filter instanceof GPUImageExposureFilter) {
				((GPUImageExposureFilter) filter).setExposure(range(percentage, -2f, 2f));
			} else if (filter instanceof GPUImageGammaFilter) {
				((GPUImageGammaFilter) filter).setGamma(range(percentage, 0f, 2f));
			} else if (filter instanceof GPUImageSharpenFilter) {
				((GPUImageSharpenFilter) filter).setSharpness(range(percentage, -4f, 4f));
			} else if (filter instanceof GPUImageHueFilter) {
				((GPUImageHueFilter) filter).setHue(range(percentage, -180f, 180f));
			}
		}

		private static float range(int percentage, float start, float end) {
			return start + (end - start) * percentage / 100f;
		}
	}
}
