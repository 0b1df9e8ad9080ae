package cn.lanrabex.social.library.DataCenter.contact;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.FriendList;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

/**
 * Turns the friend-list response into a FriendList; server-side errors and transport errors both
 * end in callback.onFailure.
 */
class ContactHttpImpl$1 extends AsyncHttpResponseHandler {
	private final RequestParams params;

	private final String url;

	private final IAsyncHttpResultCallback callback;

	ContactHttpImpl$1(String url, RequestParams params, IAsyncHttpResultCallback callback) {
		super();
		this.url = url;
		this.params = params;
		this.callback = callback;
	}

	@Override
    public void onStart() {
		LogHttp.logRequest("ContactHttpImpl",url, params.toString());
		callback.onStart();
	}

	@Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		String responseBody = new String(binaryData);
		LogHttp.logResponse("ContactHttpImpl",url, responseBody);


		BaseBean result = JSON.parseObject(responseBody, BaseBean.class);
		 // A non-success stat goes to onFailure with the server's message and stat, so the status
		 // argument may be a server code rather than an HTTP one.
		 if (result.stat == AsynHttpUrl.STAT_SUCCESS) {
			 FriendList friendList = JSON.parseObject(result.content, FriendList.class);
			 callback.onSuccess(friendList);
		 } else {
			 callback.onFailure(result.message,result.stat);
		 }
	}

	@Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		LogHttp.logFailure("ContactHttpImpl",url, String.valueOf(statusCode));

		// Transport failures always report a fixed user-facing message; the HTTP status is passed
		// on.
		callback.onFailure("网络好像不太好",statusCode);
	}
}
