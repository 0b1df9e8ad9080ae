/*
 * Runs a group of GPUImage filters on bitmaps, either by handing the image to the activity's
 * on-screen GPUImageView in fast mode or by rendering off screen with a GPUImage and returning the
 * result. addFilter builds the group and keeps whichever target already exists up to date. A lone
 * filter is set by itself and several are set as the merged group. release pauses the view and
 * frees the image and the group.
 */
package cn.lanrabex.social.video.beautify.template;

import android.graphics.Bitmap;

import cn.lanrabex.social.video.beautify.activity.VideoBeautifyActivity;
import cn.lanrabex.social.video.beautify.model.VideoBeautifyContext;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class FilterEffect  extends Effect
{
	private GPUImage gpuImage = null;
	private GPUImageView gpuView = null;
	private GPUImageFilterGroup filterGroup = null;


	private GPUImage getOrCreateGpuImage()
	{
		if(gpuImage!=null) return gpuImage;
		gpuImage = new GPUImage(VideoBeautifyContext.getInstance().getContext());
		// Requires addFilter to have run at least once, since filterGroup is null before that.
		if(filterGroup.getFilters().size()==1){
			gpuImage.setFilter(filterGroup.getFilters().get(0));
		}else{
			filterGroup.updateMergedFilters();
			gpuImage.setFilter(filterGroup);
		}
		return gpuImage;
	}

	private void initView()
	{
		if(gpuView == null){
			// Takes the view from the activity stored in VideoBeautifyContext, which must be a
			// VideoBeautifyActivity or the cast throws.
			gpuView = ((VideoBeautifyActivity) VideoBeautifyContext.getInstance().getActivity()).gpuImageView;
			if(filterGroup.getFilters().size()==1){
				gpuView.setFilter(filterGroup.getFilters().get(0));
			}else{
				filterGroup.updateMergedFilters();
				gpuView.setFilter(filterGroup);
			}
		}
	}


	/**
	 * 对图片应用滤镜
	 *
	 * @return 预览模式下返回原图，否则返回滤镜处理后的图片
	 */
	public Bitmap applyFilter(Bitmap bitmap, boolean fastMode)
	{
		if(fastMode)
		{
			if (gpuView == null)
			{
				initView();
			}
			gpuView.setImage(bitmap);
		}
		else {
			if (gpuImage == null)
			{
				gpuImage = getOrCreateGpuImage();
			}
			gpuImage.setImage(bitmap);
			// Renders off screen and returns a new bitmap with the current filter or group
			// applied.
			return gpuImage.getBitmapWithFilterApplied();
		}
		return bitmap;
	}

	protected void addFilter(GPUImageFilter filter, int index)
	{
		if(filterGroup == null)
			filterGroup = new GPUImageFilterGroup();
		// A negative index appends at the end.
		if(index<0){
			index = filterGroup.getFilters().size();
		}
		// A filter already in the group is ignored, so adding it twice neither duplicates it nor
		// refreshes the target.
		if(!filterGroup.getFilters().contains(filter)){
			filterGroup.getFilters().add(index,filter);
			filterGroup.updateMergedFilters();
			if (gpuView != null){
				// The view takes priority over the off-screen image; once filters change, the
				// whole group is set even if it holds only one filter.
				gpuView.setFilter(filterGroup);
			}else if(gpuImage != null){
				gpuImage.setFilter(filterGroup);
			}
		}
	}

	public void release(){
		if(gpuView !=null){
			gpuView.onPause();
			gpuView = null;
		}
		if(gpuImage != null){
			gpuImage.deleteImage();
			gpuImage=null;
		}
		if(filterGroup !=null){
			filterGroup.destroy();
			filterGroup=null;
		}
		System.gc();
	}

}
