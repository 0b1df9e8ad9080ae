// Stands in for the image compressor of the resource/cache library shipped beside the IM SDK (no registry serves it);
// nothing in the app reads the resource pipeline, so it holds nothing.
package com.renrelor.core.resource.compress;

import android.content.Context;

import com.renrelor.core.resource.io.IFileSysHandler;

public class ResourceCompressHandler {
	public ResourceCompressHandler(Context context, IFileSysHandler fileSysHandler) {
	}
}
