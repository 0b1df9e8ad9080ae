/*
 * Static wrappers send requests to the server's eight-minute activity endpoints and to a
 * chat-content filter endpoint. Each method builds RequestParams from the version, userId,
 * userToken and call-specific fields, sends them with a new AsyncHttpClient, and reports to the
 * caller's IAsyncHttpResultCallback. The response is parsed in two stages. First the whole body
 * becomes a BaseBean. If its stat equals STAT_SUCCESS, its content string is parsed again into the
 * endpoint's own bean and passed to onSuccess; otherwise message and stat go to onFailure.
 * Transport failures report a fixed network-failure message together with the HTTP status code.
 */
package cn.lanrabex.social.library.DataCenter.eightmin;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.EightMinActivityEnter;
import cn.lanrabex.social.library.bean.EightMinActivityExitStat;
import cn.lanrabex.social.library.bean.EightMinActivityRob;
import cn.lanrabex.social.library.bean.FilterIMContent;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

public class EightMinHttpImpl {
	
	/**
	 * 八分钟：进入活动
	 */
	public static void enterActivity(long userId, String userToken, final IAsyncHttpResultCallback callback) {
		RequestParams params = new RequestParams();
		// The version constant is sent with every request in this class.
		params.put("ver", AsynHttpUrl.VERSION);
		params.put("userId", String.valueOf(userId));
		params.put("userToken", userToken);

		final String url = AsynHttpUrl.EIGHT_MIN_ENTER_URL;

		// A new client is created per call, so requests share no client state.
		AsyncHttpClient client = new AsyncHttpClient();
		client.request(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// The request is logged first, then the caller is told the request began.
				LogHttp.logRequest("EightMinHttpImpl", url, params.toString());
				callback.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// new String(byte[]) decodes with the platform's default charset.
				String response = new String(responseBody);
				LogHttp.logResponse("EightMinHttpImpl", url, response);
				BaseBean baseBean;
				// A body that cannot be parsed is treated like a null result. For example, a 200
				// reply with a non-JSON body reaches onFailure with the network message and code
				// 200.
				try {
					baseBean = JSON.parseObject(response, BaseBean.class);
				} catch (RuntimeException e) {
					baseBean = null;
				}
				if (baseBean == null) {
					callback.onFailure("网络好像不太好", statusCode);
					return;
				}

				// content is itself a JSON string, so it is parsed a second time into the
				// endpoint's bean.
				if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
					EightMinActivityEnter resp = JSON.parseObject(baseBean.content, EightMinActivityEnter.class);
					callback.onSuccess(resp);
				}
				else {
					// The server's stat code goes in the same parameter that transport failures
					// fill with an HTTP status, so callers see both kinds of code there.
					callback.onFailure(baseBean.message, baseBean.stat);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Only the status code is logged; the error and the response body are not passed
				// on.
				LogHttp.logFailure("EightMinHttpImpl", url, String.valueOf(statusCode));
				callback.onFailure("网络好像不太好", statusCode);
			}
		});	
	}
	
	/**
	 * 八分钟：抢人
	 */
	public static void robActivity(long userId, String userToken, long robUserId, String roomId, final IAsyncHttpResultCallback callback) {
		// Adds robUserId and roomId to the common fields.
		RequestParams params = new RequestParams();
		params.put("ver", AsynHttpUrl.VERSION);
		params.put("userId", String.valueOf(userId));
		params.put("userToken", userToken);
		params.put("robUserId", String.valueOf(robUserId));
		params.put("roomId", roomId);
	
		final String url = AsynHttpUrl.EIGHT_MIN_ROB_URL;

		AsyncHttpClient client = new AsyncHttpClient();
		client.request(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				LogHttp.logRequest("EightMinHttpImpl", url, params.toString());
				callback.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				LogHttp.logResponse("EightMinHttpImpl", url, response);
				// Uses the same two-stage parse as enterActivity, with EightMinActivityRob as the
				// content type.
				BaseBean baseBean = JSON.parseObject(response, BaseBean.class);

				if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
					EightMinActivityRob resp = JSON.parseObject(baseBean.content, EightMinActivityRob.class);
					callback.onSuccess(resp);
				}
				else {
					callback.onFailure(baseBean.message, baseBean.stat);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogHttp.logFailure("EightMinHttpImpl", url, String.valueOf(statusCode));
				// Transport failures are reported the same way as in enterActivity.
				callback.onFailure("网络好像不太好", statusCode);
			}
		});		
	}
	
	/**
	 * 八分钟：获取退出统计
	 */
	public static void queryExitStat(long userId, String userToken, final IAsyncHttpResultCallback callback) {
		// Sends only the common fields.
		RequestParams params = new RequestParams();
		params.put("ver", AsynHttpUrl.VERSION);
		params.put("userId", String.valueOf(userId));
		params.put("userToken", userToken);
	
		final String url = AsynHttpUrl.EIGHT_MIN_EXIT_STAT_URL;

		AsyncHttpClient client = new AsyncHttpClient();
		client.request(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				LogHttp.logRequest("EightMinHttpImpl", url, params.toString());
				callback.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				LogHttp.logResponse("EightMinHttpImpl", url, response);
				BaseBean baseBean = JSON.parseObject(response, BaseBean.class);

				if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
					// Uses the same result type as queryRoomExitStat; the two calls differ only in
					// the roomId parameter and the URL.
					EightMinActivityExitStat resp = JSON.parseObject(baseBean.content, EightMinActivityExitStat.class);
					callback.onSuccess(resp);
				}
				else {
					callback.onFailure(baseBean.message, baseBean.stat);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogHttp.logFailure("EightMinHttpImpl", url, String.valueOf(statusCode));
				callback.onFailure("网络好像不太好", statusCode);
			}
		});		
	}
	
	/**
	 * 八分钟：获取房间的退出统计
	 */
	public static void queryRoomExitStat(long userId, String userToken, String roomId, final IAsyncHttpResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("ver", AsynHttpUrl.VERSION);
		params.put("userId", String.valueOf(userId));
		params.put("userToken", userToken);
		// roomId is the only field added to the common ones.
		params.put("roomId", roomId);
	
		final String url = AsynHttpUrl.EIGHT_MIN_ROOM_EXIT_STAT_URL;

		AsyncHttpClient client = new AsyncHttpClient();
		client.request(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				LogHttp.logRequest("EightMinHttpImpl", url, params.toString());
				callback.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				LogHttp.logResponse("EightMinHttpImpl", url, response);
				BaseBean baseBean = JSON.parseObject(response, BaseBean.class);

				if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
					// Parsed into the same EightMinActivityExitStat as queryExitStat.
					EightMinActivityExitStat resp = JSON.parseObject(baseBean.content, EightMinActivityExitStat.class);
					callback.onSuccess(resp);
				}
				else {
					callback.onFailure(baseBean.message, baseBean.stat);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogHttp.logFailure("EightMinHttpImpl", url, String.valueOf(statusCode));
				callback.onFailure("网络好像不太好", statusCode);
			}
		});
	}
	
	/**
	 * 过滤聊天内容
	 */
	public static void sendIMContent(long userId, String userToken, int sendType, String content, final IAsyncHttpResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("ver", AsynHttpUrl.VERSION);
		params.put("userId", String.valueOf(userId));
		params.put("userToken", userToken);
		// sendType is put as an int, while the ids above are converted with String.valueOf.
		params.put("sendType", sendType);
		// The chat text is sent as given, with no local checks.
		params.put("content", content);

		final String url = AsynHttpUrl.FILTER_IM_CONTENT_URL;
	
		AsyncHttpClient client = new AsyncHttpClient();
		client.request(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				LogHttp.logRequest("EightMinHttpImpl", url, params.toString());
				callback.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				LogHttp.logResponse("EightMinHttpImpl", url, response);
				BaseBean baseBean = JSON.parseObject(response, BaseBean.class);

				if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
					// On success the content is parsed into FilterIMContent and passed to
					// onSuccess.
					FilterIMContent resp = JSON.parseObject(baseBean.content, FilterIMContent.class);
					callback.onSuccess(resp);
				}
				else {
					callback.onFailure(baseBean.message, baseBean.stat);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogHttp.logFailure("EightMinHttpImpl", url, String.valueOf(statusCode));
				// Transport failures give the fixed network message with the HTTP status, as in
				// the other calls.
				callback.onFailure("网络好像不太好", statusCode);
			}
		});		
	}
	
	
	
}
