/*
 * Sends user-action requests to the server and turns each reply into a callback result. Every
 * public method builds a form with params, adds its own fields as decimal strings, and passes a
 * URL, an optional field name and an optional result type to request. request posts the form,
 * reads the JSON reply into a BaseBean and picks the callback: onFailure when stat is not
 * STAT_SUCCESS or the network call fails, otherwise onSuccess with true, the whole content, or one
 * member of it. No state is kept between calls.
 */
package cn.lanrabex.social.library.DataCenter.account;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.Location;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserVideoList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.Header;

/**
 * 用户动作接口：位置、点赞、用户详情、视频列表、关注、举报、拉黑。
 * 与 LoginHttpImpl 同样的方式：表单请求，解开 BaseBean，结果交给回调。
 */
class ActionHttpImpl {
	/**
	 * Log tag that request passes to LogHttp for every request, response and failure line.
	 */
	private static final String TAG = "ActionHttpImpl";

	/**
	 * No field name is given, so on success the callback gets a Location parsed from the whole
	 * content.
	 */
	public static void updateLocation(long userId, String userToken, double longitude, double latitude, IAsyncHttpResultCallback callback) {
		RequestParams params = params(userId, userToken);
		params.put("longitude", String.valueOf(longitude));
		params.put("latitude", String.valueOf(latitude));
		request(AsynHttpUrl.URL_UPDATE_LOCATION, params, null, Location.class, callback);
	}

	/** 成功返回点赞总数 */
	public static void likeUser(long userId, String userToken, long likeUserId, IAsyncHttpResultCallback callback) {
		RequestParams params = params(userId, userToken);
		params.put("likeUserId", String.valueOf(likeUserId));
		request(AsynHttpUrl.URL_LIKE_USER, params, "likeTotalNum", Integer.class, callback);
	}

	public static void getUserInfo(long userId, String userToken, long detailUserId, IAsyncHttpResultCallback callback) {
		RequestParams params = params(userId, userToken);
		params.put("detailUserId", String.valueOf(detailUserId));
		request(AsynHttpUrl.URL_USER_INFO, params, "userInfo", UserInfo.class, callback);
	}

	public static void getUserVideoList(long userId, String userToken, long videoUserId, int begin, IAsyncHttpResultCallback callback) {
		RequestParams params = params(userId, userToken);
		params.put("videoUserId", String.valueOf(videoUserId));
		params.put("begin", String.valueOf(begin));
		request(AsynHttpUrl.URL_USER_VIDEO_LIST, params, null, UserVideoList.class, callback);
	}

	public static void followUser(long userId, String userToken, long followUserId, int relationType, IAsyncHttpResultCallback callback) {
		RequestParams params = params(userId, userToken);
		params.put("followUserId", String.valueOf(followUserId));
		params.put("relationType", String.valueOf(relationType));
		request(AsynHttpUrl.URL_FOLLOW_USER, params, "userInfo", UserInfo.class, callback);
	}

	/**
	 * With a null type, a successful reply yields Boolean true and its content is never read.
	 */
	public static void reportUser(long userId, String userToken, long reportUserId, int relationType, int subRelationType, IAsyncHttpResultCallback callback) {
		RequestParams params = params(userId, userToken);
		params.put("reportUserId", String.valueOf(reportUserId));
		params.put("relationType", String.valueOf(relationType));
		params.put("subRelationType", String.valueOf(subRelationType));
		request(AsynHttpUrl.URL_REPORT_USER, params, null, null, callback);
	}

	public static void defriendUser(long userId, String userToken, long defriendUserId, int friendType, IAsyncHttpResultCallback callback) {
		RequestParams params = params(userId, userToken);
		params.put("defriendUserId", String.valueOf(defriendUserId));
		params.put("friendType", String.valueOf(friendType));
		request(AsynHttpUrl.URL_DEFRIEND_USER, params, null, null, callback);
	}

	/**
	 * Package-private so LocationHttpImpl can reuse it; each call returns a new RequestParams, so
	 * fields added for one request never reach another.
	 */
	static RequestParams params(long userId, String userToken) {
		RequestParams params = new RequestParams();
		params.put("ver", AsynHttpUrl.VERSION);
		params.put("userId", String.valueOf(userId));
		params.put("userToken", userToken);
		return params;
	}

	/**
	 * 成功时 content 按 type 解析（field 不为空时取 content 中的该字段），type 为空时返回 true
	 */
	static void request(final String url, final RequestParams params, final String field, final Class<?> type, final IAsyncHttpResultCallback callback) {
		// A new client is created for every request, so no client settings or state are shared
		// between calls.
		new AsyncHttpClient().request(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				LogHttp.logRequest(TAG, url, params.toString());
				// The request is logged before the caller's onStart runs, using params.toString()
				// as the form text.
				callback.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String body = new String(responseBody);
				LogHttp.logResponse(TAG, url, body);
				BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
				// stat is the status inside the JSON body, not the HTTP status code; any value
				// other than 200 sends the server's message and stat to onFailure.
				if (baseBean.stat != AsynHttpUrl.STAT_SUCCESS) {
					callback.onFailure(baseBean.message, baseBean.stat);
				} else if (type == null) {
					callback.onSuccess(true);
				} else if (field == null) {
					callback.onSuccess(JSON.parseObject(baseBean.content, type));
				} else {
					// Example: likeUser with content {"likeTotalNum":7}, field likeTotalNum and
					// type Integer makes onSuccess receive 7.
					callback.onSuccess(JSONObject.parseObject(baseBean.content).getObject(field, type));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
				// Here retCode is the HTTP status code, while the branch above passes the server's
				// stat, so callers get both kinds through one parameter.
				callback.onFailure("网络好像不太好", statusCode);
			}
		});
	}
}
