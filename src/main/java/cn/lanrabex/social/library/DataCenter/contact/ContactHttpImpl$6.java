package cn.lanrabex.social.library.DataCenter.contact;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.BaseListBean;
import cn.lanrabex.social.library.bean.VideoAndUserList;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

/**
 * Handles videos by type; content holds a BaseListBean whose list becomes a VideoAndUserList.
 */
class ContactHttpImpl$6 extends AsyncHttpResponseHandler {
	private final RequestParams params;

	private final String url;

	private final IAsyncHttpResultCallback callback;

	ContactHttpImpl$6(String url, RequestParams params, IAsyncHttpResultCallback callback) {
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
		// A non-success stat passes the server's message and code to onFailure.
		if (result.stat == AsynHttpUrl.STAT_SUCCESS) {
			BaseListBean temp = JSON.parseObject(result.content, BaseListBean.class);
			VideoAndUserList videoList = JSON.parseObject(temp.list, VideoAndUserList.class);
			// begin and isFinish are set only on a parsed list; a null list goes to onSuccess as
			// null.
			if(videoList!=null){
				videoList.setBegin(temp.begin);
				videoList.setFinish(temp.isFinish);
			}
			callback.onSuccess(videoList);
		} else {
			callback.onFailure(result.message,result.stat);
		}
	}

	@Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		LogHttp.logFailure("ContactHttpImpl",url, String.valueOf(statusCode));

		// The message is fixed for every cause; only statusCode varies between transport failures.
		callback.onFailure("网络好像不太好",statusCode);
	}
}
