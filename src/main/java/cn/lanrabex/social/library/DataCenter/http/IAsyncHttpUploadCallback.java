/*
 * Adds upload progress, bytes written out of the total, to the result callback.
 */
package cn.lanrabex.social.library.DataCenter.http;

/**
 * http 上传回调，带进度
 */
public interface IAsyncHttpUploadCallback extends IAsyncHttpResultCallback {

	void onProgress(int bytesWritten, int totalSize);
}
