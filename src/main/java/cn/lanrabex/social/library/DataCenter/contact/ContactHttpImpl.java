/*
 * Sends contact, user-list, topic and video-list requests to the server and turns each reply into
 * a typed result for an IAsyncHttpResultCallback. Every method follows the same path: it builds
 * RequestParams with the API version, user id and token plus its own fields, then starts a new
 * AsyncHttpClient request. The handler logs and reports onStart, then parses the reply as a
 * BaseBean envelope whose stat decides success. On success the content becomes a FriendList or
 * TopicList. For paged endpoints it becomes a BaseListBean whose list is parsed into UserInfoList
 * or VideoAndUserList and given its begin and finish values. Server errors pass on the envelope's
 * message and stat; transport errors pass a fixed message and the HTTP status.
 */
package cn.lanrabex.social.library.DataCenter.contact;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.LogHttp;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.BaseBean;
import cn.lanrabex.social.library.bean.BaseListBean;
import cn.lanrabex.social.library.bean.FriendList;
import cn.lanrabex.social.library.bean.TopicList;
import cn.lanrabex.social.library.bean.UserInfoList;
import cn.lanrabex.social.library.bean.VideoAndUserList;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * No fields are kept between calls: every method is static and builds its own params and client
 * each time.
 */
class ContactHttpImpl {
    /**
     * Fetches the friend list; the content field is parsed straight into FriendList with no paging
     * wrapper.
     */
    public static void getFriendList(long uid, String token, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        final String url = AsynHttpUrl.FRIEND_LIST_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        // The method returns as soon as the request is handed to the client, before any callback
        // runs; the handler captures params only for logging in onStart.
        client.request(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                LogHttp.logRequest("ContactHttpImpl",url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // Decodes the body with the platform default charset; a reply in another encoding
                // would garble non-ASCII text before parsing.
                String responseBody = new String(binaryData);
                LogHttp.logResponse("ContactHttpImpl",url, responseBody);


                BaseBean result = JSON.parseObject(responseBody, BaseBean.class);
                // Only a stat equal to STAT_SUCCESS counts as success. Any other value, even
                // inside an HTTP 200 reply, goes to onFailure with the server's message and uses
                // stat as the status.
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

                // Transport failures use the HTTP status code as status, unlike server errors
                // above, which pass stat. The message text is the same whatever the cause.
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Finds nearby users. Longitude and latitude use Double.MAX_VALUE as the unknown marker,
     * userIds is an optional string sent as given, and filterSex and maxDistance are sent as text.
     */
    public static void getNearbyUsers(long uid, String token, double longitude, double latitude, int filterSex, double personalDistance, double chatDistance, double maxDistance, String userIds, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        // Double.MAX_VALUE marks an unknown location
        if (longitude != Double.MAX_VALUE && latitude != Double.MAX_VALUE) {
            // Each coordinate is sent twice, as the user's position and as the search centre.
            // Example: longitude 116.4 with latitude Double.MAX_VALUE sends none of the four keys,
            // because both must be known.
            params.put("longitude", String.valueOf(longitude));
            params.put("latitude", String.valueOf(latitude));

            params.put("centerLongitude", String.valueOf(longitude));
            params.put("centerLatitude", String.valueOf(latitude));
        }

        params.put("filterSex", String.valueOf(filterSex));

        // Sent on every request, unlike the location and userIds fields.
        params.put("maxUserDistance", String.valueOf(maxDistance));

        // A null or empty userIds both leave the key out entirely.
        if (userIds != null && !userIds.equals("")) {
            params.put("userIds", userIds);
        }

        final String url = AsynHttpUrl.NEARBY_USERS_URL;

        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {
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
                    // The list is parsed in a second step because it arrives as its own JSON text
                    // inside the content.
                    UserInfoList userInfoList = JSON.parseObject(temp.list, UserInfoList.class);
                    // When the list parses to null, onSuccess still runs, but with null and no
                    // paging values, so callers must handle a null result.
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
                // error may be null, so its class, message and stack trace are logged only when
                // present; the separator line is logged either way.
                if(error!=null) {
                    LogUtil.logDebug("ContactHttpImpl", "------------Class------------" + error.getClass().getName());
                    LogUtil.logDebug("ContactHttpImpl", "------------Message------------" + error.getMessage());
                    LogUtil.logDebug("ContactHttpImpl", "------------error------------" + ContactHttpImpl.stackTraceToString(error));
                }
                LogUtil.logDebug("ContactHttpImpl", "------------------------------------------");
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Renders the full stack trace, as printStackTrace prints it, into one string by writing
     * through a PrintWriter onto a StringWriter.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter out = new PrintWriter(stringWriter);
        throwable.printStackTrace(out);
        return stringWriter.toString();
    }

    /**
     * Fetches the follow list and returns it as a paged UserInfoList, unwrapped the same way as
     * nearby users.
     */
    public static void getFollowList(long uid, String token, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        final String url = AsynHttpUrl.FOLLOW_LIST_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {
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
                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Searches users by keyword; begin is sent as given, and the reply's own begin and finish
     * values are copied onto the result.
     */
    public static void searchUsers(long uid, String token, String keyword, int begin, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        // keyword goes into the params unchecked; no empty-keyword case is handled here.
        params.put("keyword", keyword);

        params.put("begin", String.valueOf(begin));

        final String url = AsynHttpUrl.SEARCH_USERS_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {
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

                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Fetches hot topics; like the friend list, its content is parsed directly into TopicList
     * without paging.
     */
    public static void getHotTopics(long uid, String token, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        final String url = AsynHttpUrl.HOT_TOPICS_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {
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
                    TopicList topicList = JSON.parseObject(result.content, TopicList.class);
                    callback.onSuccess(topicList);
                } else {
                    callback.onFailure(result.message,result.stat);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                LogHttp.logFailure("ContactHttpImpl",url, String.valueOf(statusCode));

                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }

    /**
     * Lists videos of a given type starting at begin; type must not be null, because it is
     * compared with equals before the request is sent.
     */
    public static void getVideosByType(long uid, String token, int begin, String type, long tid, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        params.put("begin", String.valueOf(begin));
        // Example: type "topic" with tid 42 adds id 42 to the request; for any type other than tag
        // or topic, tid is dropped.
        params.put("type", type);
        // only tag and topic listings need an id
        if(type.equals("tag")||type.equals("topic"))
            params.put("id", String.valueOf(tid));

        final String url = AsynHttpUrl.VIDEOS_BY_TYPE_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.request(url, params, new AsyncHttpResponseHandler() {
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
                    // The video list follows the same null handling as the user lists: a null list
                    // still reaches onSuccess, as null and without paging values.
                    VideoAndUserList videoList = JSON.parseObject(temp.list, VideoAndUserList.class);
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

                callback.onFailure("网络好像不太好",statusCode);
            }
        });
    }
}
