// Stands in for the download handler of the resource/cache library shipped beside the IM SDK (no registry serves it);
// nothing in the app reads the resource pipeline, so it holds nothing.
package com.renrelor.core.network;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

public class DefaultHttpHandler {
	public DefaultHttpHandler(Context context, ThreadPoolExecutor executor) {
	}
}
