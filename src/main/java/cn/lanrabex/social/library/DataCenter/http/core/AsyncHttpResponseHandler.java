package cn.lanrabex.social.library.DataCenter.http.core;

/**
 * loopj AsyncHttpResponseHandler
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
