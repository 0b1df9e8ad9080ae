// Stands in for the bitmap cache of the resource/cache library shipped beside the IM SDK (no registry serves it);
// nothing in the app reads the resource pipeline, so it holds nothing.
package com.renrelor.core.resource.cache;

import android.content.Context;

import com.renrelor.core.resource.compress.ResourceCompressHandler;
import com.renrelor.core.resource.io.IFileSysHandler;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class ResourceCacheWrapper {
	public ResourceCacheWrapper(Context context, BitmapLruCache cache, IFileSysHandler fileSysHandler, ResourceCompressHandler compressHandler) {
	}
}
