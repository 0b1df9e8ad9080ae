package cn.lanrabex.social.library.DataCenter.contact;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.TopicList;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

/**
 * Handles hot topics; unlike the list handlers, content is parsed straight into a TopicList with
 * no paging wrapper.
 */
class ContactHttpImpl$5 extends AsyncHttpResponseHandler {
	private final RequestParams params;

	private final String url;

	private final IAsyncHttpResultCallback callback;

	ContactHttpImpl$5(String url, RequestParams params, IAsyncHttpResultCallback callback) {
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
		// The body is decoded with the platform default charset.
		String responseBody = new String(binaryData);
		LogHttp.logResponse("ContactHttpImpl",url, responseBody);

		BaseBean result = JSON.parseObject(responseBody, BaseBean.class);
		// The failure status here is the server's stat, not an HTTP code.
		if (result.stat == AsynHttpUrl.STAT_SUCCESS) {
			TopicList topicList = JSON.parseObject(result.content, TopicList.class);
			callback.onSuccess(topicList);
		} else {
			callback.onFailure(result.message,result.stat);
		}
	}

	@Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		LogHttp.logFailure("ContactHttpImpl",url, String.valueOf(statusCode));

		// Transport errors report a fixed message with the HTTP status.
		callback.onFailure("网络好像不太好",statusCode);
	}
}
