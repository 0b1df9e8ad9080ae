/*
 * Filter that holds an ordered list of child filters and one shared FilterEffect combining their
 * GPU filters. addFilter places each child's GPU filter into the effect at the matching position.
 * setCurrentTime passes the time down to every child, and processFrame lets each child update
 * itself before the effect renders the bitmap. release frees all children and then the effect.
 */
package cn.lanrabex.social.video.beautify.template;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends Filter
{
	private List<Filter> filters = null;
	private List<Filter> activeFilters = null;
	
	public FilterGroup()
	{
		super();
		filters = new ArrayList<Filter>();
		activeFilters = new ArrayList<Filter>();
	}

	public void addFilter(Filter filter){
		this.addFilter(filter, -1);
	}

	public void addFilter(Filter filter, int index){
		if(index<0){
			filters.add(filter);
		}else{
			filters.add(index,filter);
		}
		if(getFilterEffect() == null){
			this.setEffect(new FilterEffect());
		}
		// Creates the child's GPU filter if needed; a negative index appends in both lists.
		this.getFilterEffect().addFilter(filter.getGpuFilter(),index);
	}

	public Bitmap processFrame(Bitmap bitmap, boolean withPreview)
	{
		// Throws if no child has been added yet, because only addFilter creates the effect.
		if(getFilterEffect() == null) {
            throw new IllegalStateException("filter:filterEffect should not be null!");
        }

		// Every child is treated as active and applied in list order.
		activeFilters.clear();
		for (Filter filter : this.filters){
			Log.e("testtesttest", " getFrameIndex()= "+ getCurrentTime()+" filter.getOffset()="+filter.getOffset()+" filter.getOutPoint()= "+ filter.getOutPoint());
			activeFilters.add(filter);
		}

		for(Filter filter: activeFilters){
			filter.apply();
		}

		return getFilterEffect().applyFilter(bitmap,withPreview);
	}

	@Override
	public void setCurrentTime(long currentTime)
	{
		super.setCurrentTime(currentTime);
		for(Filter filter: filters){
			filter.setCurrentTime(currentTime);
		}

	}

	@Override
	public void release()
	{
		for(Filter filter : filters){
			filter.release();
		}
		if(this.getFilterEffect() != null){
			this.getFilterEffect().release();
		}

	}

	@Override
	public int getFilterCount()
	{
		// Counts child filters rather than GPU filters, unlike the inherited count.
		return filters == null ? 0 : filters.size();
	}

	public List<Filter> getFilters(){
		return filters;
	}

}
