package cn.lanrabex.social.library.DataCenter.contact;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static request builders for contact and discovery endpoints. Every request carries the API
 * version plus the caller's user id and token, and each call uses a fresh AsyncHttpClient.
 */
class ContactHttpImpl {
    public static void getFriendList(long uid, String token, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        final String url = AsynHttpUrl.FRIEND_LIST_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        // The handler keeps url and params only to log the request when it starts.
        client.a(url, params, new ContactHttpImpl$1(url, params, callback));
    }

    public static void getNearbyUsers(long uid, String token, double longitude, double latitude, int filterSex, double personalDistance, double chatDistance, double maxDistance, String userIds, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        // Double.MAX_VALUE marks an unknown location
        if (longitude != Double.MAX_VALUE && latitude != Double.MAX_VALUE) {
            params.put("longitude", String.valueOf(longitude));
            params.put("latitude", String.valueOf(latitude));

            // The same point is also sent as the search center.
            params.put("centerLongitude", String.valueOf(longitude));
            params.put("centerLatitude", String.valueOf(latitude));
        }

        params.put("filterSex", String.valueOf(filterSex));

        // String.valueOf on a double always includes a fraction, so 5 is sent as "5.0".
        params.put("maxUserDistance", String.valueOf(maxDistance));

        // A null or empty id list is omitted rather than sent as an empty field.
        if (userIds != null && !userIds.equals("")) {
            params.put("userIds", userIds);
        }

        final String url = AsynHttpUrl.NEARBY_USERS_URL;

        AsyncHttpClient client = new AsyncHttpClient();
        client.a(url, params, new ContactHttpImpl$2(url, params, callback));
    }

    /**
     * Renders the full stack trace, causes included, into a string for logging; the nearby-users
     * failure handler uses it.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter out = new PrintWriter(stringWriter);
        throwable.printStackTrace(out);
        return stringWriter.toString();
    }

    public static void getFollowList(long uid, String token, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        final String url = AsynHttpUrl.FOLLOW_LIST_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.a(url, params, new ContactHttpImpl$3(url, params, callback));
    }

    public static void searchUsers(long uid, String token, String keyword, int begin, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        params.put("keyword", keyword);

        params.put("begin", String.valueOf(begin));

        final String url = AsynHttpUrl.SEARCH_USERS_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.a(url, params, new ContactHttpImpl$4(url, params, callback));
    }

    public static void getHotTopics(long uid, String token, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        final String url = AsynHttpUrl.HOT_TOPICS_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.a(url, params, new ContactHttpImpl$5(url, params, callback));
    }

    public static void getVideosByType(long uid, String token, int begin, String type, long tid, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();

        //请求版本
        params.put("ver", AsynHttpUrl.API_VERSION);

        //鉴权信息
        params.put("userId", String.valueOf(uid));
        params.put("userToken", token);

        params.put("begin", String.valueOf(begin));
        // type must not be null, because equals is called on it below.
        params.put("type", type);
        // only tag and topic listings need an id
        if(type.equals("tag")||type.equals("topic"))
            params.put("id", String.valueOf(tid));

        final String url = AsynHttpUrl.VIDEOS_BY_TYPE_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.a(url, params, new ContactHttpImpl$6(url, params, callback));
    }
}
