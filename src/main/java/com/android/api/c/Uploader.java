/*
 * Starts a single-file multipart upload: builds a POST request with no body, a new UploadItem and
 * FilePart, wraps them in a MultipartUploadTask and starts it on a new thread, returning at once,
 * so listener callbacks run on that thread.
 */
package com.android.api.c;

import android.content.Context;

import com.android.api.c.a.a.MultipartUploadListener;
import com.android.api.c.a.a.MultipartUploadTask;

public class Uploader {
	public static void upload(Context ctx, String url,String path,
			String key,MultipartUploadListener multipartUploadListener) {
		TaskLauncher launcher = new TaskLauncher();
		HttpRequest request = launcher.createRequest(url, null);
		UploadItem item = new UploadItem();
		FilePart part = new FilePart(item,path, key);
		MultipartUploadTask task = new MultipartUploadTask(ctx,request, part,
				multipartUploadListener);
		launcher.start2(task);
	}
}
