/*
 * Told when a request starts, then given either its result or a failure.
 */
package cn.lanrabex.social.library.DataCenter.http;

/**
 * http 请求结果回调
 */
public interface IAsyncHttpResultCallback {

	void onStart();

	void onSuccess(Object obj);

	void onFailure(String message, int retCode);
}
