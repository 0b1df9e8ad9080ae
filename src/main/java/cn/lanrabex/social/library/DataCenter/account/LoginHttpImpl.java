/*
 * Wraps each account request (mobile login, automatic login, auth-code sending, registration,
 * third-party login, messaging-token fetch, logout and app start) as a static call that returns at
 * once and reports through an IAsyncHttpResultCallback. Every method builds a RequestParams map,
 * takes its endpoint from AsynHttpUrl and hands both to a fresh AsyncHttpClient with an anonymous
 * handler. The handler forwards onStart, then on an HTTP success parses the body into a BaseBean
 * envelope and compares stat with STAT_SUCCESS before decoding content. Transport failures become
 * onFailure with a fixed message and the HTTP status code. Apart from the TAG constant, no state
 * is shared between calls.
 */
package cn.lanrabex.social.library.DataCenter.account;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.HostUser;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

/**
 * Package-private holder of static request methods; it has no instance state, so concurrent calls
 * do not interfere beyond sharing TAG.
 */
class LoginHttpImpl {
    /**
     * Log tag passed to LogHttp and LogUtil by every handler in this class.
     */
    private static final String TAG = "LoginHttpImpl";

    /**
     * Sends the mobile number, password, device IMEI and login type, and delivers a HostUser
     * through callback.onSuccess when the server's stat matches STAT_SUCCESS.
     */
    public static void loginByMobile(long userId,final String userToken,int loginType,final String mobile,final String password,final String imei,final IAsyncHttpResultCallback callback) {
        // Numeric arguments are turned into strings with String.valueOf before going into the map,
        // so each key carries text, e.g. userId 42 becomes "42".
        RequestParams params = new RequestParams();
        params.put("ver", AsynHttpUrl.VERSION);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);
        params.put("loginType",String.valueOf(loginType));
        params.put("mobile",mobile);
        params.put("password",password);
        params.put("imei",imei);

        // Held in a final local so the anonymous handler below can capture it for logging after
        // this method has returned.
        final String url = AsynHttpUrl.URL_LOGIN_BY_MOBILE;
        // A new client is created for each call, so no connection settings or pending requests
        // carry over between requests.
        new AsyncHttpClient().request(url, params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                // The request is logged with an empty string instead of the params map, so the
                // mobile number and password do not go to the log here.
                LogHttp.logRequest(TAG,url,"");
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset, because no charset argument is given
                // to the String constructor.
                String body = new String(responseBody);
                LogHttp.logResponse(TAG,url,body);
                // The envelope has stat, message and content; content is itself a JSON string that
                // is parsed a second time only on success.
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                // HTTP success alone is not enough: a 200 response whose stat differs from
                // STAT_SUCCESS still goes to callback.onFailure below.
                if(baseBean.stat == AsynHttpUrl.STAT_SUCCESS){
                    HostUser user = JSON.parseObject(baseBean.content, HostUser.class);
                    // getUserInfo() is dereferenced here, so the decoded content must carry a
                    // user-info object for the log line to run.
                    LogUtil.logDebug(TAG,"--loginByMobile--userid = "+user.getUserInfo().getUserId());
                    callback.onSuccess(user);
                }else {
                    // The server's own message and stat code are passed on unchanged.
                    callback.onFailure(baseBean.message,baseBean.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                // The second argument here is the HTTP status code, whereas the server-error
                // branch above passes the stat value, so callers receive both kinds of code in the
                // same slot.
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }


    /**
     * Logs in again from a stored userId, userToken and IMEI without a password; the response is
     * decoded into a HostUser exactly as in loginByMobile.
     */
    public static void loginAuto(long userId,String userToken,String imei,final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver",AsynHttpUrl.VERSION);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);
        params.put("imei",imei);

        final String url = AsynHttpUrl.URL_LOGIN_AUTO;

        new AsyncHttpClient().request(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                // Unlike loginByMobile, the full params map is written to the log, token included.
                LogHttp.logRequest(TAG,url,params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                LogHttp.logResponse(TAG,url,body);
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                if(baseBean.stat == AsynHttpUrl.STAT_SUCCESS){
                    HostUser user = JSON.parseObject(baseBean.content, HostUser.class);
                    LogUtil.logDebug(TAG, "--loginByMobile--userid = " + user.getUserInfo().getUserId());
                    callback.onSuccess(user);
                }else {
                    callback.onFailure(baseBean.message,baseBean.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Asks the server to send an auth code to the given mobile; on success only the boolean true
     * is delivered and the response content is ignored.
     */
    public static void requestSendAuthcode(long userId,String userToken,String mobile,int operationType,final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver",AsynHttpUrl.VERSION);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);
        params.put("mobile",mobile);
        // operationType is put as an int, while the other methods convert numeric values with
        // String.valueOf first.
        params.put("operationType",operationType);

        final String url = AsynHttpUrl.URL_SEND_AUTHCODE;

        new AsyncHttpClient().request(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                LogHttp.logRequest(TAG,url,params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                LogHttp.logResponse(TAG, url, body);
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
                    // Callers receive true as the success payload, not a parsed object.
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Registers with a mobile number, password and the auth code obtained through
     * requestSendAuthcode, and delivers the resulting HostUser.
     */
    public static void registerByMobile(long userId,String userToken,int operationType,String mobile,String password,String authcode,String imei,final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver",AsynHttpUrl.VERSION);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);
        params.put("operationType",String.valueOf(operationType));
        params.put("mobile",mobile);
        params.put("password",password);
        params.put("authcode",authcode);
        params.put("imei",imei);

        final String url = AsynHttpUrl.URL_REGISTER_BY_MOBILE;

        new AsyncHttpClient().request(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                // As in loginByMobile, an empty string is logged instead of the params, keeping
                // the password and auth code out of the request log.
                LogHttp.logRequest(TAG,url,"");
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                LogHttp.logResponse(TAG, url, body);
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
                    HostUser user = JSON.parseObject(baseBean.content, HostUser.class);
                    callback.onSuccess(user);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Signs in with an open id and token issued by an external provider, selected by loginType,
     * and delivers a HostUser built from content.
     */
    public static void thirdLogin(long userId,String userToken,int loginType,String thirdOpenId,String thirdToken,String imei,final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver",AsynHttpUrl.VERSION);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);
        params.put("loginType",String.valueOf(loginType));
        params.put("thirdOpenId",thirdOpenId);
        params.put("thirdToken",thirdToken);
        params.put("imei",imei);

        final String url = AsynHttpUrl.URL_THIRD_LOGIN;

        new AsyncHttpClient().request(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                // Here the whole params map, including thirdToken, is logged.
                LogHttp.logRequest(TAG,url,params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                LogHttp.logResponse(TAG, url, body);
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
                    HostUser user = JSON.parseObject(baseBean.content, HostUser.class);
                    callback.onSuccess(user);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Fetches a token for the Rcloud service; the content is decoded into RcloudTokenWrapper and
     * only its rcloudToken string goes to the callback.
     */
    public static void getRcloudToken(long userId,String userToken,final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver",AsynHttpUrl.VERSION);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);

        final String url = AsynHttpUrl.URL_RCLOUD_TOKEN;
        // Logged before the request starts, at error level and under a tag other than TAG, so this
        // line appears even if onStart is never called.
        LogUtil.logError("XmppServiceImpl", "UserId:" + userId);

        new AsyncHttpClient().request(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                LogHttp.logRequest(TAG,url,params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                LogHttp.logResponse(TAG, url, body);
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
                    RcloudTokenWrapper wrapper = JSON.parseObject(baseBean.content,RcloudTokenWrapper.class);
                    // If content has no rcloudToken key, the wrapper field stays null and null is
                    // passed to onSuccess.
                    callback.onSuccess(wrapper.rcloudToken);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }



    /**
     * Ends the session for the given user and device; content is still decoded as a HostUser and
     * passed on success.
     */
    public static void logout(long userId,String userToken,String imei,final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver",AsynHttpUrl.VERSION);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);
        params.put("imei",imei);

        final String url = AsynHttpUrl.URL_LOGOUT;

        new AsyncHttpClient().request(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                LogHttp.logRequest(TAG,url,params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                LogHttp.logResponse(TAG, url, body);
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
                    HostUser user = JSON.parseObject(baseBean.content, HostUser.class);
                    callback.onSuccess(user);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Reports an app launch with pid, f, w, h, IMEI and IMSI alongside the user credentials, and
     * decodes a HostUser from the reply.
     */
    public static void startApp(int pid,int f,int w,int h,long userId,String userToken,String imei,String imsi,final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("pid",String.valueOf(pid));
        // The version goes under softVer here, and no ver key is sent, unlike every other method
        // in this class.
        params.put("softVer", AsynHttpUrl.VERSION);
        params.put("f",String.valueOf(f));
        params.put("w",String.valueOf(w));
        params.put("h",String.valueOf(h));
        params.put("imei",imei);
        params.put("imsi",imsi);
        params.put("userId",String.valueOf(userId));
        params.put("userToken",userToken);

        final String url = AsynHttpUrl.URL_START_APP;

        new AsyncHttpClient().request(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                LogHttp.logRequest(TAG,url,params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                LogHttp.logResponse(TAG, url, body);
                BaseBean baseBean = JSON.parseObject(body, BaseBean.class);
                if (baseBean.stat == AsynHttpUrl.STAT_SUCCESS) {
                    HostUser user = JSON.parseObject(baseBean.content, HostUser.class);
                    callback.onSuccess(user);
                } else {
                    callback.onFailure(baseBean.message, baseBean.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Target type for the content of the Rcloud token reply; the public field name must match the
     * JSON key rcloudToken for fastjson to fill it.
     */
    static class RcloudTokenWrapper {
        public String rcloudToken;

        private RcloudTokenWrapper() {}
    }
}
