/*
 * Builds and sends the settings requests to the server: feedback, alert switches, password change
 * and update check. Each static method fills a RequestParams with the API version, user id and
 * token plus its own fields, then gives a new AsyncHttpClient a handler that logs the request on
 * start and parses the reply as a BaseBean. A reply whose stat equals AsynHttpUrl.successStat goes
 * to the caller's onSuccess. Any other stat goes to onFailure with the server's message and stat,
 * and a transport failure goes to onFailure with a fixed message and the handler's int code. No
 * state is kept between calls.
 */
package cn.lanrabex.social.library.DataCenter.settings;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.AppUpdateBean;
import cn.lanrabex.social.library.bean.BaseBean;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

class SettingsHttpImpl {

    /**
     * Posts the feedback text for the given user; on success the caller receives Boolean true, and
     * the parsed reply itself is not passed on.
     */
    public static void sendFeedback(long hostUserId, String userToken, String feedback,
                                    IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        // The same three leading fields are put first in every method: the API version, the
        // numeric user id turned into text, and the session token; the request-specific fields
        // follow.
        params.put("ver", AsynHttpUrl.apiVersion);
        params.put("userId", String.valueOf(hostUserId));
        params.put("userToken", userToken);
        params.put("feedbackContent", feedback);

        String url = AsynHttpUrl.feedbackUrl;
        // A separate client instance is created per call, so requests sent from this class never
        // share one.
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart(){
                // The request is logged inside onStart, so it is recorded when the client begins
                // the request and before the caller's own onStart runs.
                LogHttp.logRequest("SettingsHttpImpl", url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                LogHttp.logResponse("SettingsHttpImpl", url, json);
                // The body is decoded as text and parsed into BaseBean; only stat and message are
                // read here.
                BaseBean baseBean = JSON.parseObject(json, BaseBean.class);
                // Reaching onSuccess means the HTTP call itself worked, so a non-success stat is a
                // server refusal and is reported with the server's own message and stat code.
                if (baseBean.stat == AsynHttpUrl.successStat) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                LogHttp.logFailure("SettingsHttpImpl", url, String.valueOf(i));
                // For a transport error the handler's first int argument is passed as the stat,
                // paired with a fixed message that is the same whatever the cause.
                callback.onFailure("网络好像不太好", i);
            }
        });
    }

    /**
     * Sends the three per-category alert switches as text, for example sessionNotify 0 becomes
     * "0"; the master switch that SettingsManager stores is not part of this request.
     */
    public static void updateAlertSettings(long hostUserId, String userToken, int sessionNotify,
                                           int followNotify, int likeNotify,
                                           IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver", AsynHttpUrl.apiVersion);
        params.put("userId", String.valueOf(hostUserId));
        params.put("userToken", userToken);
        params.put("sessionAlert", String.valueOf(sessionNotify));
        params.put("followAlert", String.valueOf(followNotify));
        params.put("likeAlert", String.valueOf(likeNotify));

        String url = AsynHttpUrl.alertSettingsUrl;
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart(){
                LogHttp.logRequest("SettingsHttpImpl", url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                LogHttp.logResponse("SettingsHttpImpl", url, json);
                BaseBean baseBean = JSON.parseObject(json, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.successStat) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                LogHttp.logFailure("SettingsHttpImpl", url, String.valueOf(i));
                callback.onFailure("网络好像不太好", i);
            }
        });
    }


    /**
     * Unlike sendFeedback and updateAlertSettings, success here hands the whole parsed BaseBean to
     * the caller instead of true.
     */
    public static void changePassword(long hostUserId, String userToken, String oldPassword, String
                                              newPassword, IAsyncHttpResultCallback callback) {

        RequestParams params = new RequestParams();
        params.put("ver", AsynHttpUrl.apiVersion);
        params.put("userId", String.valueOf(hostUserId));
        params.put("userToken", userToken);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);

        String url = AsynHttpUrl.changePasswordUrl;
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart(){
                // the parameters hold the passwords, so they are not logged
                LogHttp.logRequest("SettingsHttpImpl", url, "[redacted]");
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                LogHttp.logResponse("SettingsHttpImpl", url, json);
                BaseBean baseBean = JSON.parseObject(json, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.successStat) {
                    callback.onSuccess(baseBean);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                LogHttp.logFailure("SettingsHttpImpl", url, String.valueOf(i));
                callback.onFailure("网络好像不太好", i);
            }
        });
    }

    /**
     * The app type is sent as pid and the current version string as softVer.
     */
    public static void checkAppUpdate(long hostUserId, String userToken, int type, String version,
                                      IAsyncHttpResultCallback callback) {

        RequestParams params = new RequestParams();
        params.put("ver", AsynHttpUrl.apiVersion);
        params.put("userId", String.valueOf(hostUserId));
        params.put("userToken", userToken);
        params.put("pid", String.valueOf(type));
        params.put("softVer", version);

        String url = AsynHttpUrl.appUpdateUrl;
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart(){
                LogHttp.logRequest("SettingsHttpImpl", url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                LogHttp.logResponse("SettingsHttpImpl", url, json);
                BaseBean baseBean = JSON.parseObject(json, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.successStat) {
                    // On success the BaseBean content field holds a nested JSON string, which is
                    // parsed a second time into AppUpdateBean; that object is what the caller
                    // receives.
                    AppUpdateBean appUpdateBean = JSON.parseObject(baseBean.content, AppUpdateBean.class);
                    callback.onSuccess(appUpdateBean);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                LogHttp.logFailure("SettingsHttpImpl", url, String.valueOf(i));
                callback.onFailure("网络好像不太好", i);
            }
        });
    }
}
