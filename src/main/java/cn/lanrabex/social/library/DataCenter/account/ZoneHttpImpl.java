/*
 * Sends the signed-in user's zone requests to the server: a profile update, a video upload, a file
 * upload, a video delete and a video-card change. Each method puts the version, the user id and
 * the token into the request parameters, adds its own fields and starts the request on a new
 * client. The response handler logs the request when it starts and logs the raw reply on success.
 * It then reads the reply as a BaseBean and decodes that bean's content into the result for that
 * call: a HostUser, a Video, a file URL string or a UserInfo.
 */
package cn.lanrabex.social.library.DataCenter.account;

import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.Video;

import com.alibaba.fastjson.JSON;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Static request helpers for the user's own zone. Each call builds its own RequestParams and
 * client and answers only through the callback. The server accepts only when BaseBean.stat equals
 * AsynHttpUrl.STAT_SUCCESS. A rejection passes the server message and stat, and a transport error
 * passes the fixed message and the HTTP status, so a failure code can come from either source.
 */
class ZoneHttpImpl {

    /**
     * Passed to every LogHttp call in this class, so request, response and failure logs from all
     * five methods share one tag.
     */
    private static final String TAG = "ZoneHttpImpl";

    /**
     * Sends every profile field of userInfo in one request, so userInfo must be non-null. A field
     * left empty in userInfo is sent as whatever its getter returns.
     */
    public static void updateHostUserInfo(long userId, String userToken,
                                          final cn.lanrabex.social.library.bean.UserInfo userInfo, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        // Only this method sets the content encoding. Nickname, description and similar text
        // fields may hold non-ASCII characters that need UTF-8.
        params.setContentEncoding("UTF-8");
        params.put("ver", cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.VERSION);
        params.put("userId", String.valueOf(userId));
        params.put("userToken", userToken);
        params.put("nickName", userInfo.getNickName());
        params.put("sex", String.valueOf(userInfo.getSex()));
        params.put("birthday", userInfo.getBirthday());
        params.put("constellation", userInfo.getConstellation());
        params.put("age", String.valueOf(userInfo.getAge()));
        params.put("userDescript", userInfo.getUserDescript());
        params.put("headUrl", userInfo.getHeadUrl());


        final String url = cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.URL_UPDATE_USER_INFO;
        cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient client = new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient();
        client.request(url, params, new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Logging happens in onStart, inside the client's lifecycle, so a request is
                // logged only once the client actually starts it.
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logRequest(TAG, url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset, not an explicit one.
                String result = new String(bytes);
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logResponse(TAG, url, result);

                cn.lanrabex.social.library.bean.BaseBean baseBean = JSON.parseObject(result, cn.lanrabex.social.library.bean.BaseBean.class);
                // The stat field alone decides success. A 2xx reply whose stat differs still goes
                // to onFailure with the server's own message and stat.
                if (baseBean.stat == cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.STAT_SUCCESS) {
                    // On success the caller receives a HostUser, not the UserInfo it passed in, so
                    // it should take the server's copy as the current profile.
                    cn.lanrabex.social.library.bean.HostUser user = JSON.parseObject(baseBean.content, cn.lanrabex.social.library.bean.HostUser.class);
                    callback.onSuccess(user);
                } else
                    callback.onFailure(baseBean.message, baseBean.stat);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好", statusCode);
            }
        });
    }


    /**
     * The two files are required parts. topicIds and tagIds are optional and are sent as given,
     * untrimmed.
     */
    public static void uploadVideo(long userId, String userToken, File videoPic, File video, String topicIds, String tagIds, final IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        try {
            params.put("ver", cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.VERSION);
            params.put("userId", String.valueOf(userId));
            params.put("userToken", userToken);
            // Putting a File can throw FileNotFoundException, which is why these puts sit inside
            // the try.
            params.put("videoPic", videoPic);
            params.put("video", video);
            // A blank or null value is left out entirely. For example, "  " trims to length 0 and
            // is omitted, while " 3,4 " is sent with its spaces.
            if (topicIds != null && topicIds.trim().length() > 0)
                params.put("topicIds", topicIds);
            if (tagIds != null && tagIds.trim().length() > 0)
                params.put("tagIds", tagIds);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // This path returns before any request exists, so onStart is never called. The caller
            // gets onFailure with code -1, which is not an HTTP status.
            callback.onFailure("网络好像不太好", -1);
            return;
        }
        final String url = cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.URL_UPLOAD_VIDEO;
        // Each call makes its own client, so the longer timeout below affects only this upload.
        // The other methods keep the client's default.
        cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient client = new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient();
        // five minutes, video uploads take long
        client.setTimeout(5 * 60 * 1000);
        client.request(url, params, new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logRequest(TAG, url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logResponse(TAG, url, result);


                cn.lanrabex.social.library.bean.BaseBean baseBean = JSON.parseObject(result, cn.lanrabex.social.library.bean.BaseBean.class);

                if (baseBean.stat == cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.STAT_SUCCESS) {
                    // For uploads the content is an object with a video field. The Video inside
                    // it, not the wrapper, is passed to the caller.
                    VideoWrapper wrapper = JSON.parseObject(baseBean.content, VideoWrapper.class);
                    callback.onSuccess(wrapper.video);
                } else
                    callback.onFailure(baseBean.message, baseBean.stat);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好", statusCode);
            }
        });

    }


    /**
     * Uploads one file and answers with the URL the server returns for it.
     */
    public static void uploadFile(long userId, String userToken, File userFile, final cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        try {
            params.put("ver", cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.VERSION);
            params.put("userId", String.valueOf(userId));
            params.put("userToken", userToken);
            params.put("userFile", userFile);
            // The file type is the fixed value "7" on every call; the caller cannot choose it.
            params.put("fileType", "7");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFailure("网络好像不太好", -1);
            return;
        }
        final String url = cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.URL_UPLOAD_FILE;
        cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient client = new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient();
        client.request(url, params, new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logRequest(TAG, url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logResponse(TAG, url, result);
                cn.lanrabex.social.library.bean.BaseBean baseBean = JSON.parseObject(result, cn.lanrabex.social.library.bean.BaseBean.class);
                if (baseBean.stat == cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.STAT_SUCCESS) {
                    try {
                        // The content is read with org.json rather than fastjson, because only the
                        // single fileUrl string is needed.
                        JSONObject jo = new JSONObject(baseBean.content);
                        // getString throws if fileUrl is absent. This catch block also handles
                        // content that is not a JSON object.
                        String fileUrl = jo.getString("fileUrl");
                        callback.onSuccess(fileUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Here the code passed on is the HTTP status of a reply that arrived, such
                        // as 200. The caller therefore gets the fixed network message together
                        // with a success status.
                        callback.onFailure("网络好像不太好", statusCode);
                    }
                } else
                    callback.onFailure(baseBean.message, baseBean.stat);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好", statusCode);
            }
        });

    }

    /**
     * Identifies the video only by videoId, alongside the user's id and token.
     */
    public static void deleteVideo(long userId, String userToken, long videoId, final cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver", cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.VERSION);
        params.put("userId", String.valueOf(userId));
        params.put("userToken", userToken);
        params.put("videoId", String.valueOf(videoId));
        final String url = cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.URL_DELETE_VIDEO;
        cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient client = new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient();
        client.request(url, params, new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

                cn.lanrabex.social.library.DataCenter.http.LogHttp.logRequest(TAG, url, params.toString());
                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logResponse(TAG, url, result);

                cn.lanrabex.social.library.bean.BaseBean baseBean = JSON.parseObject(result, cn.lanrabex.social.library.bean.BaseBean.class);
                if (baseBean.stat == cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.STAT_SUCCESS) {
                    // The success content is read as a UserInfoWrapper, and the caller receives
                    // the UserInfo inside it.
                    cn.lanrabex.social.library.bean.UserInfo userInfo = JSON.parseObject(baseBean.content, cn.lanrabex.social.library.bean.UserInfoWrapper.class).getUserInfo();
                    callback.onSuccess(userInfo);
                } else
                    callback.onFailure(baseBean.message, baseBean.stat);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                callback.onFailure("网络好像不太好", statusCode);
            }
        });

    }

    /**
     * Sends the same fields as deleteVideo to a different URL and decodes its reply the same way.
     */
    public static void setVideoCard(long userId, String userToken, long videoId, final cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ver", cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.VERSION);
        params.put("userId", String.valueOf(userId));
        params.put("userToken", userToken);
        params.put("videoId", String.valueOf(videoId));
        final String url = cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.URL_SET_VIDEO_CARD;
        cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient client = new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpClient();
        client.request(url, params, new cn.lanrabex.social.library.DataCenter.http.core.AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logRequest(TAG, url, params.toString());

                callback.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logResponse(TAG, url, result);
                cn.lanrabex.social.library.bean.BaseBean baseBean = JSON.parseObject(result, cn.lanrabex.social.library.bean.BaseBean.class);
                if (baseBean.stat == cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl.STAT_SUCCESS) {
                    // As in deleteVideo, the caller receives the UserInfo inside the wrapper.
                    cn.lanrabex.social.library.bean.UserInfo userInfo = JSON.parseObject(baseBean.content, cn.lanrabex.social.library.bean.UserInfoWrapper.class).getUserInfo();
                    callback.onSuccess(userInfo);
                } else
                    callback.onFailure(baseBean.message, baseBean.stat);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                cn.lanrabex.social.library.DataCenter.http.LogHttp.logFailure(TAG, url, String.valueOf(statusCode));
                // Every transport error gives the same fixed message. Only the status code tells
                // one error apart from another.
                callback.onFailure("网络好像不太好", statusCode);
            }
        });
    }


    /**
     * Target type for decoding an upload reply's content. Only the video field is read, and it is
     * public so JSON decoding can set it.
     */
    static class VideoWrapper {
        public Video video;

        private VideoWrapper() {}
    }
}
