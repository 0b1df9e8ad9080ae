/*
 * Wraps four chat and video-call server requests. Each one builds a UTF-8 form post holding the
 * API version, the user id and token plus its own fields, sends it with a new AsyncHttpClient, and
 * passes handler events to the caller's callback. onStart runs after the request is logged. A
 * response body is parsed with fastjson as a BaseBean; when its stat equals AsynHttpUrl.SUCCESS,
 * its content string is parsed again into the call's result, otherwise onFailure gets the server
 * message and stat. Transport failures report a fixed network-error message with the handler's
 * status code.
 */
package cn.lanrabex.social.library.DataCenter.chat;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpUploadCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.FilterIMContent;
import cn.lanrabex.social.library.bean.RequestCall;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Package-private and stateless; every method is static and returns at once, with results arriving
 * only through the callback.
 */
class ChatHttpImpl {

    /**
     * 发送聊天内容
     * 
     * @param userId
     * @param userToken
     * @param sendType 0：文字内容，其他：视频
     * @param requestUserId 接收用户id
     * @param callback
     */
    public static void sendChatMessage(long userId, String userToken, int sendType, long requestUserId, String content,
            File videoThum, File video, long videoCallTagId, String clientTag, final IAsyncHttpUploadCallback callback) {
        // Declared final so the anonymous handler can log these parameters in onStart.
        final RequestParams params = new RequestParams();
        try {
            params.setContentEncoding("UTF-8");
            params.put("ver", AsynHttpUrl.VERSION);
            params.put("userId", String.valueOf(userId));
            params.put("userToken", userToken);
            params.put("sendType", String.valueOf(sendType));
            params.put("toUserId", String.valueOf(requestUserId));
            // sendType 0 sends text content; any other value attaches the thumbnail and video
            // files, and exactly 1 also sends videoCallTagId as videoId.
            if (sendType == 0) {
                params.put("content", content);
            }
            else {
                params.put("videoThum", videoThum);
                params.put("video", video);
            }
            if (sendType == 1) {
                params.put("videoId", String.valueOf(videoCallTagId));
            }
            // The client tag is sent as ref only when it is longer than 10 characters; null or
            // shorter tags are left out.
            if (clientTag != null && clientTag.length() > 10) {
                params.put("ref", clientTag);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage(), 0);
            return;
        }
        final String requestUrl = AsynHttpUrl.SEND_CHAT;
        AsyncHttpClient httpclient = new AsyncHttpClient();
        // A five-minute (300000 ms) timeout is set on this client only; the other three requests
        // keep the client's default.
        httpclient.setTimeout(300000);
        httpclient.post(requestUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                LogHttp.logRequest("ChatHttpImpl", requestUrl, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                // The body bytes are decoded with the platform default charset before JSON
                // parsing.
                String res = new String(arg2);
                LogHttp.logResponse("ChatHttpImpl", requestUrl, res);
                BaseBean base = JSON.parseObject(res, BaseBean.class);
                if (base.stat == AsynHttpUrl.SUCCESS) {
                    // On success the envelope's content string is parsed into FilterIMContent and
                    // handed to the caller.
                    FilterIMContent baseData = JSON.parseObject(base.content, FilterIMContent.class);
                    callback.onSuccess(baseData);
                }
                else {
                    callback.onFailure(base.message, base.stat);
                }
            }

            @Override
            public void onProgress(int paramInt1, int paramInt2) {
                // Upload progress values are forwarded unchanged.
                callback.onProgress(paramInt1, paramInt2);
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                LogHttp.logFailure("ChatHttpImpl", requestUrl, String.valueOf(arg0));
                // The caller gets a fixed user-facing message plus the status code reported by the
                // handler.
                callback.onFailure("网络好像不太好", arg0);
            }
        });
    }

    /**
     * 返回请求聊天状态
     * 
     * @param userId
     * @param userToken
     * @param requestUserId
     * @param callback
     */
    public static void requestChatInfo(long userId, String userToken, long requestUserId, final IAsyncHttpResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("ver", AsynHttpUrl.VERSION);
        params.put("userId", String.valueOf(userId));
        params.put("userToken", userToken);
        // The other user's id goes in the requestUserId field here, while the chat send uses
        // toUserId.
        params.put("requestUserId", String.valueOf(requestUserId));

        final String requestUrl = AsynHttpUrl.REQUEST_CALL_STATE;
        AsyncHttpClient httpclient = new AsyncHttpClient();
        httpclient.post(requestUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                LogHttp.logRequest("ChatHttpImpl", requestUrl, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String res = new String(arg2);
                LogHttp.logResponse("ChatHttpImpl", requestUrl, res);
                BaseBean base = JSON.parseObject(res, BaseBean.class);
                if (base.stat == AsynHttpUrl.SUCCESS) {
                    // The server's content is parsed into a RequestCall describing the call state.
                    RequestCall call = JSON.parseObject(base.content, RequestCall.class);
                    callback.onSuccess(call);
                }
                else {
                    callback.onFailure(base.message, base.stat);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                LogHttp.logFailure("ChatHttpImpl", requestUrl, String.valueOf(arg0));
                callback.onFailure("网络好像不太好", arg0);
            }
        });
    }

    /**
     * 切换通话类型
     * 
     * @param userId
     * @param userToken
     * @param callTagId
     * @param callback
     */
    public static void changeVideoCallState(long userId, String userToken, long callTagId, int changeType, long otherUserId,
            final IAsyncHttpResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("ver", AsynHttpUrl.VERSION);
        params.put("userId", String.valueOf(userId));
        params.put("userToken", userToken);
        params.put("callId", String.valueOf(callTagId));
        params.put("changeType", String.valueOf(changeType));
        // The other party's id is sent as closeUserId, together with the call id and the requested
        // change type.
        params.put("closeUserId", String.valueOf(otherUserId));

        final String requestUrl = AsynHttpUrl.CHANGE_CALL_TYPE;
        AsyncHttpClient httpclient = new AsyncHttpClient();
        httpclient.post(requestUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                LogHttp.logRequest("ChatHttpImpl", requestUrl, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String res = new String(arg2);
                LogHttp.logResponse("ChatHttpImpl", requestUrl, res);
                BaseBean base = JSON.parseObject(res, BaseBean.class);
                if (base.stat == AsynHttpUrl.SUCCESS) {
                    // Success carries only Boolean true; the response content is not read.
                    callback.onSuccess(true);
                }
                else {
                    callback.onFailure(base.message, base.stat);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                LogHttp.logFailure("ChatHttpImpl", requestUrl, String.valueOf(arg0));
                callback.onFailure("网络好像不太好", arg0);
            }
        });
    }

    /**
     * 匹配聊天后视频未接听，向服务器查询挂断状态
     * 
     * @param userId
     * @param userToken
     * @param roomId
     * @param matchUserId
     * @param callback
     */
    public static void joinVideoRoom(long userId, String userToken, String roomId, long matchUserId,
            final IAsyncHttpResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        params.put("ver", AsynHttpUrl.VERSION);
        params.put("userId", String.valueOf(userId));
        params.put("userToken", userToken);
        // The room id is passed through as the string received, with no conversion.
        params.put("roomId", roomId);
        params.put("matchUserId", String.valueOf(matchUserId));

        final String requestUrl = AsynHttpUrl.MATCH_CALL_HANGUP;
        AsyncHttpClient httpclient = new AsyncHttpClient();
        httpclient.post(requestUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                LogHttp.logRequest("ChatHttpImpl", requestUrl, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String res = new String(arg2);
                LogHttp.logResponse("ChatHttpImpl", requestUrl, res);
                BaseBean base = JSON.parseObject(res, BaseBean.class);
                if (base.stat == AsynHttpUrl.SUCCESS) {
                    try {
                        // The content is read as a JSON object and its videoHangupState integer is
                        // passed on. If the content is not JSON or lacks that field, the caller
                        // gets onFailure with the server message and the success stat.
                        JSONObject json = new JSONObject(base.content);
                        int videoHangupState = json.getInt("videoHangupState");
                        callback.onSuccess(videoHangupState);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(base.message, base.stat);
                    }
                }
                else {
                    callback.onFailure(base.message, base.stat);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                LogHttp.logFailure("ChatHttpImpl", requestUrl, String.valueOf(arg0));
                callback.onFailure("网络好像不太好", arg0);
            }
        });
    }

}
