/*
 * Notified by MultipartUploadTask just before and just after HttpTask.connect opens the
 * connection.
 */
package com.android.api.c.a;

public interface HttpCallback {
	public abstract void onConnecting();
	public abstract void onConnected();
}
