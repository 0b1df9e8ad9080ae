// Stands in for the remote-resource loader of the resource/cache library shipped beside the IM SDK (no registry serves it);
// nothing in the app reads the resource pipeline, so it holds nothing.
package com.renrelor.core.resource.io;

import android.content.Context;

import com.renrelor.core.network.DefaultHttpHandler;

public class ResourceRemoteWrapper {
	public ResourceRemoteWrapper(Context context, IFileSysHandler fileSysHandler, DefaultHttpHandler httpHandler) {
	}
}
