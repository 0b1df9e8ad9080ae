/*
 * Media clip wrapping a GPUImage filter, with a name, a strength (default 50), display data and
 * optional fade-in and fade-out. getGpuFilter builds the GPU filter lazily and pushes the strength
 * into it. The owner then calls setCurrentTime and apply for each frame: apply feeds two-input
 * filters a second image from the clip's video or image-sequence asset and rescales strength
 * inside the fade windows. release frees a video asset and destroys the GPU filter.
 */
package cn.lanrabex.social.video.beautify.template;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.util.GPUImageFilterTools;

public class Filter extends MediaClip
{
	

	/**
	 * Time of the frame being processed, in the same units as the clip's offset and out point; set
	 * through setCurrentTime.
	 */
	private long currentTime;

	private String name;

	private int strength = 50;

	private String description;

	private String tag;

	private Bitmap thumbnail;

	private int order;

	private GPUImageFilter gpuFilter = null;

	private GPUImageFilterTools.FilterAdjuster adjuster = null;


	/**
	 * Fade lengths in those time units after the setters convert them; 0 turns that fade off.
	 */
	private int fadeInFrames = 0;

	private int fadeOutFrames = 0;


	public Filter()
	{
		super();
	}


	@Override
	public Effect getEffect()
	{
		return getFilterEffect();
	}
	
	public void apply()
	{

		// Two-input filters blend the frame with a second image; when no frame image is available,
		// the filter keeps the image it already had.
		if (gpuFilter instanceof  GPUImageTwoInputFilter)
		{
			Bitmap bmp = getFrameBitmap();
			if (bmp != null)
			{
				((GPUImageTwoInputFilter)gpuFilter).setBitmap(bmp);
			}
		}

		// The fade-in window runs from the offset to offset plus fadeInFrames and is checked
		// first, so it wins where the windows overlap. Example: offset 100, fadeInFrames 10, time
		// 105 gives strength 37.
		if (fadeInFrames > 0 && this.currentTime >= getOffset() && this.currentTime <= getOffset() + fadeInFrames)
		{
			updateFadeIn(fadeInFrames);
			// The adjuster only exists after getGpuFilter has run.
			adjuster.adjust(this.strength);
			return;
		}
		// Fade-out starts at outPoint minus fadeOutFrames; outside both windows the strength and
		// filter are left as they are.
		if (fadeOutFrames > 0 && this.currentTime >= getOutPoint() - fadeOutFrames)
		{
			updateFadeOut(fadeOutFrames);
			adjuster.adjust(this.strength);
			return;
		}
	}
	
	
	// Maps a time onto an image of the sequence, looping or holding the last image past the end
	private int frameIndexFor(ImageSeqAsset imageAsset,long frameIndex) {
		int frame = 0;
		int imageCount = imageAsset.getImageCount();
		if (imageCount == 1 || getDuration() == 0) {
			frame = 0;
		} else {
			// Each image gets an equal share of the duration. Example: duration 1000, 4 images,
			// offset 0 gives 250 per image, so time 600 maps to image 2 and time 1100 maps to 4,
			// which becomes 0 when looping or 3 otherwise.
			long duration = getDuration() / imageCount;
			frame = (int) ((frameIndex - getOffset()) / duration);
			if (frame >= imageCount){
				if(isLoop()){
					frame = frame % imageCount;
				}else{
					frame = imageCount - 1;
				}
				
			}
		}
		return frame;
	}


	public FilterEffect getFilterEffect()
	{
		// Casts whatever effect is set; this is null until an effect is assigned.
		return (FilterEffect)super.getEffect();
	}
	
	@Override
	public long getOffset(){
		return super.getOffset();
	}


	public long getCurrentTime()
	{
		return this.currentTime;
	}

	public void setCurrentTime(long currentTime)
	{
		this.currentTime = currentTime;
	}
	
	public void release(){
		// Only a video asset is released and detached here; other asset types stay attached.
		if(this.getAsset()!=null&&this.getAsset().getType() == AssetType.VIDEO){
			((VideoAsset) this.getAsset()).release();
			this.setAsset((Asset) null);
		}
		if (this.gpuFilter != null)
		{
			this.gpuFilter.destroy();
			gpuFilter = null;
		}
	}

	@Override
	protected void finalize() throws Throwable{
		super.finalize();
		// release may run twice, once directly and once here; the null checks and cleared fields
		// make the second run do nothing.
		release();
	}





	/**
	 * Returns null when there is no asset type, or for types other than video and image.
	 */
	protected Bitmap getFrameBitmap()
	{

		if (getAssetType() != null)
		{
			// Holds the current time, not the clip's offset.
			long offset = this.currentTime;
			Bitmap frameBitmap = null;
			switch (getAssetType())
			{
			case VIDEO:
				VideoAsset videoAsset = (VideoAsset)getAsset();
				// A position of 0 is taken to mean not started, so the video is restarted before
				// reading.
				if(videoAsset.getPosition()==0){
					videoAsset.restart();
				}
				// Frames are read only before the out point; past it, or when a read yields
				// nothing, a looping clip restarts and reads again, and otherwise the result is
				// null.
				if(videoAsset.getPosition()<getOutPoint()){
					frameBitmap = videoAsset.getFrame();
				}
				if(frameBitmap == null ){
					if(isLoop()){
						videoAsset.restart();
						frameBitmap = videoAsset.getFrame();
					}
				}
				break;
			case IMAGE:
				ImageSeqAsset imageAsset = (ImageSeqAsset)getAsset();
				if (imageAsset.getImageCount() == 1)
				{
				    // A single image is returned only at exactly the offset time, so at other
				    // times a two-input filter keeps the image it was given then.
				    if (this.currentTime == getOffset()){
				    	frameBitmap = imageAsset.getImage(0);
				    }
				} else
				{
				    int index = frameIndexFor(imageAsset,offset);
				    // A time before the offset gives a negative index, which yields no image.
				    if(index>=0){
				    	frameBitmap = imageAsset.getImage(index);
				    }
				}
				break;
			default:
				break;
			}

			return frameBitmap;
		}
		return null;
	}

	/**
	 * On the first call, creates the GPU filter from this clip's settings, along with the adjuster
	 * that apply uses, and sets the current strength; later calls return the cached filter until
	 * release clears it.
	 */
	public GPUImageFilter getGpuFilter()
	{
		if (gpuFilter == null)
		{
			gpuFilter = FilterUtils.createGpuFilter(this);
			adjuster = new GPUImageFilterTools.FilterAdjuster(gpuFilter);
			if (adjuster != null)
				adjuster.adjust(this.getStrength());
		}
		return gpuFilter;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getStrength()
	{
		return strength;
	}

	public void setStrength(int strength)
	{
		this.strength = strength;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}


	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	// Exponential fade curve: strength rises from 0 to 100 over the fade span
	protected void updateFadeIn(int fts)
	{
		long span = this.getCurrentTime() - getOffset();
		int s = (int) (fts);
		// Computes (e^(span/fts) − 1)/(e − 1) × 100: span 0 gives 0, span equal to fts gives 100,
		// and half of fts gives 37, so most of the rise comes late.
		strength = (int) ((Math.exp((float) span / s) - 1) / (Math.E - 1) * 100);
	}

	protected void updateFadeOut(int fts)
	{
		long spanEnd = getOutPoint() - this.getCurrentTime();
		int s = (int) (fts);
		// Mirrors the fade-in, measured back from the out point: strength is 100 at outPoint minus
		// fts and 0 at the out point.
		strength = (int) ((Math.exp((float) spanEnd / s) - 1) / (Math.E - 1) * 100);
	}


	public void setFadeOutFrames(int fadeOutFrames)
	{
		// Divides by 1000 and then by 20 using integer division, so 20000 gives 1 and any value
		// below 20000 gives 0, which disables the fade.
		this.fadeOutFrames = (int)((fadeOutFrames / 1000)/20);
	}


	public void setFadeInFrames(int fadeInFrames)
	{
		this.fadeInFrames = (int)((fadeInFrames / 1000)/20);
	}

	/**
	 * Returns the size of a GPUImageFilterGroup and otherwise 1, creating the GPU filter first if
	 * it does not exist yet.
	 */
	public int getFilterCount(){
		return this.getGpuFilter() instanceof GPUImageFilterGroup ? ((GPUImageFilterGroup)this.getGpuFilter()).getFilters().size():1;
	}
}
