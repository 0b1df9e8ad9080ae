/*
 * Gives callers one shared entry point for requests sent through EightMinHttpImpl. getInstance
 * builds the manager once; the manager looks up the AccountManager and creates the inner
 * EightMinHttp, which it exposes through the public http field. Each EightMinHttp method reads the
 * host user id and token from that AccountManager when it is called. It passes them, followed by
 * its own arguments, to a static EightMinHttpImpl call. It then relays that call's onStart,
 * onSuccess and onFailure unchanged to the caller's callback.
 */
package cn.lanrabex.social.library.DataCenter.eightmin;

import android.content.Context;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;

public class EightMinManager {
    /**
     * Source of the host user id and token, which the inner-class methods read on every request
     * instead of caching them.
     */
    private AccountManager accountManager;
    /**
     * Shared instance, which stays null until the first getInstance call.
     */
    private static EightMinManager instance = null;
    public EightMinHttp http;
    public EightMinManager(Context context){
        accountManager = AccountManager.getInstance(context);
        http = new EightMinHttp();
    }

    /**
     * Creates the instance only on the first call; later calls return it and ignore their context,
     * so AccountManager.getInstance only ever receives the first context passed here.
     */
    public static EightMinManager getInstance(Context context) {
        if(instance == null){
            instance = new EightMinManager(context);
        }
        return instance;
    }

    /**
     * Inner, non-static class, so each instance reads the enclosing manager's accountManager; the
     * private constructor lets only EightMinManager create it.
     */
    public class EightMinHttp{
        private EightMinHttp() {
        }

        /**
         * Calls EightMinHttpImpl.enterActivity with the current id and token; every event is
         * passed through as is, so the caller sees exactly what enterActivity reports.
         */
        public void startMatch(final IAsyncHttpResultCallback callback) {
            EightMinHttpImpl.enterActivity(accountManager.getHostUserId(), accountManager.getUserToken(),
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int code) {
                            callback.onFailure(error, code);
                        }
                    });
        }

        /**
         * Robs robUserId in the room: robUserId and roomId are forwarded as given, with no checking here.
         */
        public void sendRoomChat(long robUserId, String roomId, final IAsyncHttpResultCallback callback) {
            // The request made is robActivity, with robUserId and roomId placed after the id and
            // token.
            EightMinHttpImpl.robActivity(accountManager.getHostUserId(), accountManager.getUserToken(),robUserId,roomId,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int code) {
                            callback.onFailure(error, code);
                        }
                    });
        }

        public void cancelMatch(final IAsyncHttpResultCallback callback) {
            // Calls queryExitStat with only the id and token; nothing is stored locally, so no
            // state here changes whatever the result.
            EightMinHttpImpl.queryExitStat(accountManager.getHostUserId(), accountManager.getUserToken(),
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int code) {
                            callback.onFailure(error, code);
                        }
                    });
        }

        public void robPartner(String roomId, final IAsyncHttpResultCallback callback) {
            // Calls queryRoomExitStat with roomId after the id and token; a null or empty roomId
            // is forwarded unchanged.
            EightMinHttpImpl.queryRoomExitStat(accountManager.getHostUserId(), accountManager.getUserToken(),roomId,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int code) {
                            callback.onFailure(error, code);
                        }
                    });
        }

        /**
         * Filters chat content: sendType and content are forwarded as given, with no range or null check here.
         */
        public void submitChoice(int sendType, String content, final IAsyncHttpResultCallback callback) {
            // The request made is sendIMContent, with sendType and content after the credentials;
            // its error text and code reach the caller untouched.
            EightMinHttpImpl.sendIMContent(accountManager.getHostUserId(), accountManager.getUserToken(),sendType,content,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }
                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }
                        @Override
                        public void onFailure(String error, int code) {
                            callback.onFailure(error, code);
                        }
                    });
        }
    }

}
