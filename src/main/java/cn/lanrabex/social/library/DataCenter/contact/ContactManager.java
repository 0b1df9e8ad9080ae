/*
 * Loads the host user's friends, fans and follows either from the server or from the local contact
 * database, and wraps server requests for nearby users, recommended users, user search, hot topics
 * and videos. ContactManager is a singleton built from the first Context it is given, and its
 * inner ContactHttp uses that context and the shared AccountManager to attach the host user id and
 * token to every request. Each request passes start, success and failure on to the caller's
 * callback, and some first write the result to a local database. The AccountManager auto-login
 * flag decides between network and cache in loadContacts, and requestContacts clears it on success
 * and sets it on failure.
 */
package cn.lanrabex.social.library.DataCenter.contact;

import android.content.Context;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.DiscoverDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.NewestDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.FriendList;
import cn.lanrabex.social.library.bean.TopicList;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.VideoAndUserList;

import java.util.List;

/**
 * 获取联系人信息
 */
public class ContactManager {

    /**
     * Created on the first getInstance call and reused afterwards, so the Context stored below is
     * whichever one that first caller passed.
     */
    private static ContactManager instance = null;
    Context context;
    public ContactHttp http;
    private AccountManager accountManager;

    private final String tag = "ContactManager";

    private ContactManager(Context context) {
        this.context = context;
        http = new ContactHttp();
        accountManager = AccountManager.getInstance(this.context);
    }

    /**
     * Later calls ignore their Context argument once the instance exists.
     */
    public static ContactManager getInstance(Context mcontext) {
        if (instance == null) {
            instance =  new ContactManager(mcontext);
        }
        return  instance;
    }


    /**
     * The result reaches the callback either at once from the database or later through
     * requestContacts, so callers must handle both the synchronous and the asynchronous case.
     */
    public void loadContacts(IAsyncHttpResultCallback callback) {
        // The flag is true before any successful fetch has cleared it and again after a failed
        // fetch, so the server is tried until one request succeeds.
        if (AccountManager.getInstance(context).isAutoLogin()) {
            LogUtil.logError(tag, "从网络获取联系人数据");
            http.requestContacts(callback);
            return ;
        }

        // With the flag cleared, the local database is used only when it reports stored friends
        // for the host user; otherwise the server is asked again.
        if (ContactDatabaseHelper.getHelper(context).hasFriend(accountManager.getHostUserId())) {
            LogUtil.logError(tag, "本地有联系人数据");
            List<UserInfo> fans = ContactDatabaseHelper.getHelper(context).queryFans(accountManager.getHostUserId());
            List<UserInfo> follows = ContactDatabaseHelper.getHelper(context).queryFollows(accountManager.getHostUserId());
            List<UserInfo> friends = ContactDatabaseHelper.getHelper(context).queryFriends(accountManager.getHostUserId());
            FriendList list = new FriendList();
            list.setFans(fans);
            list.setFollows(follows);
            list.setFriends(friends);
            // onStart is not called on this cached path, only onSuccess.
            callback.onSuccess(list);
        } else {
            http.requestContacts(callback);
        }
    }

    /**
     * Each public method takes the host id and token from accountManager at call time, so they
     * reflect the account that is current when the request is made.
     */
    public class ContactHttp{

        private ContactHttp() {}

        /**
         * Upserts each user keyed by the pair (host user id, user id), so a user already stored
         * for this host is updated in place rather than duplicated.
         */
        private void saveContacts(List<UserInfo> friends){
            for (UserInfo info : friends) {
                // 遍历数据逐条判断该数据是否存在于本地，存在的话更新，不存在的话插入
                if (!ContactDatabaseHelper.getHelper(context).isExists(AccountManager.getInstance(context).getHostUserId(), info.getUserId())) {
                    // New rows get the current host id, database state 2 and the current time as
                    // their local save time.
                    info.setHostUserId(accountManager.getHostUserId());
                    info.setDatabaseState(2);
                    info.setLocalSaveTime(System.currentTimeMillis());
                    ContactDatabaseHelper.getHelper(context).insertFriend(info);
                } else {
                    // The stored row is loaded and only its host id, relation type and save time
                    // are overwritten, so other stored fields keep their local values.
                    UserInfo temp = ContactDatabaseHelper.getHelper(context).queryFriendByUserId(AccountManager.getInstance(context).getHostUserId(), info.getUserId());
                    temp.setHostUserId(accountManager.getHostUserId());
                    temp.setUserRelationType(info.getUserRelationType());
                    // The save time is refreshed only when the stored database state is not 0; a
                    // row in state 0 keeps its old save time.
                    if (temp.getDatabaseState() != 0) {
                        temp.setLocalSaveTime(System.currentTimeMillis());
                    } else {
                        temp.setLocalSaveTime(temp.getLocalSaveTime());
                    }
                    ContactDatabaseHelper.getHelper(context).updateFriend(temp);
                }
            }
        }

        /**
         * Success caches all three lists before the caller is notified, so a later loadContacts
         * can serve them from the database.
         */
        public void requestContacts(final IAsyncHttpResultCallback callback) {
            ContactHttpImpl.getFriendList(accountManager.getHostUserId(), accountManager.getUserToken(), new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }
                @Override
                public void onSuccess(Object object) {
                    FriendList list = (FriendList) object;
                    // Friends, fans and follows are saved in that order; a user in more than one
                    // list is inserted once and then updated, ending with the relation type from
                    // the last list that holds it.
                    saveContacts(list.getFriends());
                    saveContacts(list.getFans());
                    saveContacts(list.getFollows());
                    // Clearing the flag makes the next loadContacts read from the database; the
                    // failure branch sets it again so the next load retries the server.
                    AccountManager.getInstance(context).setAutoLogin(false);
                    callback.onSuccess(list);
                }
                @Override
                public void onFailure(String exception, int statusCode) {
                    AccountManager.getInstance(context).setAutoLogin(true);
                    callback.onFailure(exception, statusCode);
                }
            });
        }

        /**
         * Pure pass-through: the filter arguments go to the server call as given, and its result
         * reaches the callback unchanged, with nothing stored locally.
         */
        public void requestNearbyUsers(double longitude, double latitude, int distence, double age1, double age2, double height1,
                                       String sex, final IAsyncHttpResultCallback callback) {
            ContactHttpImpl.getNearbyUsers(accountManager.getHostUserId(), accountManager.getUserToken(), longitude, latitude, distence, age1, age2,
                    height1, sex, new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }
                        @Override
                        public void onSuccess(Object object) {
                            callback.onSuccess(object);
                        }
                        @Override
                        public void onFailure(String exception, int statusCode) {
                            callback.onFailure(exception, statusCode);
                        }
                    });
        }

        /**
         * Forwards the result of getFollowList unchanged, without touching the local database.
         */
        public void requestRecommendedUsers(final IAsyncHttpResultCallback callback) {
            ContactHttpImpl.getFollowList(accountManager.getHostUserId(), accountManager.getUserToken(), new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }
                @Override
                public void onSuccess(Object object) {
                    callback.onSuccess(object);
                }
                @Override
                public void onFailure(String exception, int statusCode) {
                    callback.onFailure(exception, statusCode);
                }
            });
        }

        /**
         * Forwards the search result for targetId and page unchanged.
         */
        public void requestUserRelation(String targetId, int page, final IAsyncHttpResultCallback callback){
            ContactHttpImpl.searchUsers(accountManager.getHostUserId(), accountManager.getUserToken(), targetId, page, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }
                @Override
                public void onSuccess(Object object) {
                    callback.onSuccess(object);
                }
                @Override
                public void onFailure(String exception, int statusCode) {
                    callback.onFailure(exception, statusCode);
                }
            });
        }

        /**
         * The topic cache is emptied before inserting, so it only ever holds the most recent list.
         */
        public void requestTopics(final IAsyncHttpResultCallback callback) {
            ContactHttpImpl.getHotTopics(accountManager.getHostUserId(), accountManager.getUserToken(), new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }
                @Override
                public void onSuccess(Object object) {
                    TopicList list = (TopicList) object;
                    if (DiscoverDatabaseHelper.getHelper(context).isExists()) {
                        DiscoverDatabaseHelper.getHelper(context).cleanTopicList();
                    }
                    DiscoverDatabaseHelper.getHelper(context).insertTopics(list);
                    callback.onSuccess(object);
                }
                @Override
                public void onFailure(String exception, int statusCode) {
                    callback.onFailure(exception, statusCode);
                }
            });
        }

        /**
         * Only the first-tab "newest" request is cached; every other type or key just goes through
         * to the callback.
         */
        public void requestVideoAndUsers(final int type, final String key, long page, final IAsyncHttpResultCallback callback) {
            ContactHttpImpl.getVideosByType(accountManager.getHostUserId(), accountManager.getUserToken(), type, key, page, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }
                @Override
                public void onSuccess(Object object) {
                    VideoAndUserList list = (VideoAndUserList) object;
                    // The cached newest list is replaced, not appended, so it always mirrors the
                    // last successful load.
                    if ("newest".equals(key) && type == 0) {
                        if (NewestDatabaseHelper.getHelper(context).isExists()) {
                            NewestDatabaseHelper.getHelper(context).cleanVideoAndUsers();
                        }
                        NewestDatabaseHelper.getHelper(context).insertVideoAndUsers(list);
                    }
                    callback.onSuccess(object);
                }
                @Override
                public void onFailure(String exception, int statusCode) {
                    callback.onFailure(exception, statusCode);
                }
            });
        }

    }
}
