/*
 * Adds a request entry point to loopj's client that always sends the parameters as a form POST.
 */
package cn.lanrabex.social.library.DataCenter.http.core;

import com.loopj.android.http.ResponseHandlerInterface;

/**
 * loopj AsyncHttpClient; 接口请求都是表单 POST
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	public void request(String url, RequestParams params, ResponseHandlerInterface handler) {
		post(url, params, handler);
	}
}
