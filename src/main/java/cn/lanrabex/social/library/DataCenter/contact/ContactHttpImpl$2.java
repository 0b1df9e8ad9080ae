package cn.lanrabex.social.library.DataCenter.contact;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.BaseListBean;
import cn.lanrabex.social.library.bean.UserInfoList;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

/**
 * Parses a paged nearby-user list: content wraps a BaseListBean whose list field holds the users.
 */
class ContactHttpImpl$2 extends AsyncHttpResponseHandler {
	private final RequestParams params;

	private final String url;

	private final IAsyncHttpResultCallback callback;

	ContactHttpImpl$2(String url, RequestParams params, IAsyncHttpResultCallback callback) {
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
		// A non-success stat is reported with the server's own message and code.
		if (result.stat == AsynHttpUrl.STAT_SUCCESS) {
			BaseListBean temp = JSON.parseObject(result.content, BaseListBean.class);
			UserInfoList userInfoList = JSON.parseObject(temp.list, UserInfoList.class);
			// Paging state is copied onto the list; a null list reaches onSuccess as null without
			// it.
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
		// error may be null; then class, message and stack trace are skipped, while the separator
		// line always prints.
		if(error!=null) {
			LogUtil.log("ContactHttpImpl", "------------Class------------" + error.getClass().getName());
			LogUtil.log("ContactHttpImpl", "------------Message------------" + error.getMessage());
			LogUtil.log("ContactHttpImpl", "------------error------------" + ContactHttpImpl.stackTraceToString(error));
		}
		LogUtil.log("ContactHttpImpl", "------------------------------------------");
		// The fixed message is shown regardless of cause; statusCode is passed through.
		callback.onFailure("网络好像不太好",statusCode);
	}
}
