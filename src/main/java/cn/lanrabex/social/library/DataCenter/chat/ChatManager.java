/*
 * Keeps one shared manager that exposes chat network calls through its inner ChatHttp object. Each
 * ChatHttp method reads the host user id and token from AccountManager at call time. It passes
 * them, with the caller's arguments, to a static ChatHttpImpl request method and relays every
 * callback event unchanged to the caller's callback. The constructor creates the manager and its
 * ChatHttp together, so chatHttp is ready as soon as getInstance returns.
 */
package cn.lanrabex.social.library.DataCenter.chat;

import android.content.Context;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpUploadCallback;

import java.io.File;

public class ChatManager {
    private static ChatManager instance = null;
    private AccountManager accountManager;
    private Context context;

    /**
     * Public and assigned once in the constructor; callers reach every chat request through it.
     */
    public ChatHttp chatHttp;
    public ChatManager(Context context) {
        this.context = context;
        accountManager = AccountManager.getInstance(context);

        chatHttp = new ChatHttp();
    }

    /**
     * Returns the cached instance, so only the context passed on the first call is kept; contexts
     * passed on later calls are ignored.
     */
    public static ChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatManager(context);
        }
        return instance;
    }

    public class ChatHttp {

        /**
         * Private, so only the enclosing manager builds it; as an inner class it reads the
         * manager's accountManager again on every request.
         */
        private ChatHttp() {
        }

        /**
         * Uploads files to a receiver in session sid. The wrapper forwards start, success, failure
         * and progress to callback one for one, so callback must not be null.
         */
        public void sendFile(int sid, long receiver, String receiverType, File videoPath, File videoJpg, long duration, String filesType, final IAsyncHttpUploadCallback callback) {
            ChatHttpImpl.sendChatMessage(accountManager.getHostUserId(),accountManager.getUserToken(),sid,receiver,receiverType,videoPath,videoJpg,duration,filesType,new IAsyncHttpUploadCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onFailure(String errMsg, int status) {
                    callback.onFailure(errMsg, status);
                }

                @Override
                public void onProgress(int uploadedSize, int totalSize) {
                    callback.onProgress(uploadedSize, totalSize);
                }
            });
        }

        /**
         * Requests conversations after lastFeedId through ChatHttpImpl.requestChatInfo and relays
         * all three callback events unchanged.
         */
        public void getConversations(long lastFeedId,final IAsyncHttpResultCallback callback){
            ChatHttpImpl.requestChatInfo(accountManager.getHostUserId(), accountManager.getUserToken(), lastFeedId, new IAsyncHttpResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onFailure(String errMsg, int status) {
                    callback.onFailure(errMsg, status);
                }
            });
        }

        /**
         * Passes lastId, begin and sid to ChatHttpImpl.changeVideoCallState and relays its start,
         * success and failure events to callback.
         */
        public void getMessages(long lastId,int begin,long sid,final IAsyncHttpResultCallback callback){
            ChatHttpImpl.changeVideoCallState(accountManager.getHostUserId(), accountManager.getUserToken(), lastId, begin, sid, new IAsyncHttpResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onFailure(String errMsg, int status) {
                    callback.onFailure(errMsg, status);
                }
            });
        }

        /**
         * Passes uid and begin, with the host credentials, to ChatHttpImpl.joinVideoRoom and
         * relays each of its three events to callback.
         */
        public void searchChats(String uid,long begin,final IAsyncHttpResultCallback callback){
            ChatHttpImpl.joinVideoRoom(accountManager.getHostUserId(), accountManager.getUserToken(), uid, begin, new IAsyncHttpResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onFailure(String errMsg, int status) {
                    callback.onFailure(errMsg, status);
                }
            });
        }
    }
}
