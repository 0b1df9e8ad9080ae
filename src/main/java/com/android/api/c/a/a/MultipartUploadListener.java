/*
 * Reports the upload lifecycle: onStart and onProgress carry the item UUID, while onSuccess, with
 * the response text on HTTP 200, and onError carry the part.
 */
package com.android.api.c.a.a;

import com.android.api.c.FilePart;
import com.android.api.c.a.HttpCallback;

public interface MultipartUploadListener extends HttpCallback{
	public abstract void onStart(String uuid);
	public abstract void onProgress(String uuid);
	public abstract void onSuccess(FilePart part,String resp);
	public abstract void onError(FilePart part);
}
