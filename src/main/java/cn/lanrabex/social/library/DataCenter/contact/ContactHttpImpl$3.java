package cn.lanrabex.social.library.DataCenter.contact;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.BaseListBean;
import cn.lanrabex.social.library.bean.UserInfoList;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

/**
 * Handles the follow-list response, unpacked the same way as the nearby list: content, then
 * BaseListBean, then its list as users.
 */
class ContactHttpImpl$3 extends AsyncHttpResponseHandler {
	private final RequestParams params;

	private final String url;

	private final IAsyncHttpResultCallback callback;

	ContactHttpImpl$3(String url, RequestParams params, IAsyncHttpResultCallback callback) {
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
		if (result.stat == AsynHttpUrl.STAT_SUCCESS) {
			BaseListBean temp = JSON.parseObject(result.content, BaseListBean.class);
			UserInfoList userInfoList = JSON.parseObject(temp.list, UserInfoList.class);
			// begin and isFinish are copied for paging only when the list parsed; otherwise
			// onSuccess gets null.
			if(userInfoList!=null){
				userInfoList.setBegin(temp.begin);
				userInfoList.setFinish(temp.isFinish);
			}
			callback.onSuccess(userInfoList);
		} else {
			callback.onFailure(result.message,result.stat);
		}
	}

	@Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		LogHttp.logFailure("ContactHttpImpl",url, String.valueOf(statusCode));
		// Every transport failure gives the same fixed message, with the HTTP status as the code.
		callback.onFailure("网络好像不太好",statusCode);
	}
}
