// Stands in for the entry point of the resource/cache library shipped beside the IM SDK (no registry serves it);
// nothing in the app reads the resource pipeline, so it holds nothing.
package com.renrelor.core.resource;

import android.content.Context;

import com.renrelor.core.resource.cache.ResourceCacheWrapper;
import com.renrelor.core.resource.io.ResourceRemoteWrapper;

public class ResourceManager {
	public static void init(Context context, ResourceRemoteWrapper remoteWrapper, ResourceCacheWrapper cacheWrapper) {
	}
}
