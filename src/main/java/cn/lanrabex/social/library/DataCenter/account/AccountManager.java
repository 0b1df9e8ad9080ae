/*
 * Keeps the signed-in account in one shared manager and sends its server calls through three inner
 * helpers: login, profile and media, and user actions. The login flag, user id, token and on/off
 * switches live in SharedPreferences. The host user record, location, contacts, likes and videos
 * live in database helpers. Each helper call sends the stored id and token and forwards onStart
 * and onFailure unchanged; on success it first updates the local stores, then passes the result
 * on. The hostUser field mirrors the stored host row and is replaced after each change, and
 * logging out discards the manager so the next getInstance rebuilds it from storage.
 */
package cn.lanrabex.social.library.DataCenter.account;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.cache.NearUserInfoCache;
import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMainDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.VideoDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgContactChanged;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgUploadVideo;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgUploadVideoCallback;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.ObvalinUser;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalkavsdk.SDKApp;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.bean.Location;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserVideoList;
import cn.lanrabex.social.library.bean.Video;

import java.io.File;
import java.util.List;

/**
 * Created only through getInstance. Its state is split between preferences (id, token, flags) and
 * the database (host row, location), so code that changes the login must update both, as the
 * LoginHttp success paths do.
 */
public class AccountManager {
    /*单例*/
    private static AccountManager instance = null;
    /*上下文*/
    Context context;

    /**
     * Read again on every getter call, so a value written with apply() is seen at once within this
     * process.
     */
    private SharedPreferences preferences;

    /*地理位置*/
    Location location;
    /**
     * Set only by fetchNearbyUsers from the server reply. Unlike location it is never written to
     * the database, and it stays null until that call first succeeds.
     */
    Location lastLocation;
    /*登录用户*/
    HostUser hostUser;
    /**
     * Only a cache. Login clears it, and getObvalinUser refills it from the current hostUser on
     * each call, so hostUser stays the source of this value.
     */
    private ObvalinUser obvalinUser;

    /*http*/
    public LoginHttp loginHttp;
    /**
     * These are inner, non-static objects built once per manager, and they read the outer fields
     * directly. A helper that a caller still holds after logout2 keeps working on the discarded
     * manager, not on the one getInstance returns next.
     */
    public ZoneHttp zoneHttp;
    public ActionHttp actionHttp;

    /*私有构造器*/
    private AccountManager(Context context2) {
        // The context from the first getInstance call is kept for the manager's whole life. It is
        // used for every database, cache and service lookup below.
        context = context2;
        preferences = context.getSharedPreferences(Constants.accountPrefsName, Context.MODE_PRIVATE);
        /*初始化经纬度*/
        location = FaceMainDatabaseHelper.getHelper(context).queryLocation();
        // With no stored location, one with both coordinates at Double.MAX_VALUE is saved. That
        // value lies outside any real latitude (±90) or longitude (±180). From here on location is
        // never null, and updateLocation always has a row to update.
        if (location == null) {
            location = new Location();
            location.setLatitude(Double.MAX_VALUE);
            location.setLongitude(Double.MAX_VALUE);
            FaceMainDatabaseHelper.getHelper(context).insertLocation(location);
        }

        /*初始化用户*/
        hostUser = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
        // A stored host row means an earlier login survived a restart; its linked account is
        // cached, and the log lines print only ids.
        if (hostUser != null) {
            obvalinUser = hostUser.getObvalinUser();
            if (obvalinUser != null) {
                LogUtil.logDebug("AccountManager", "mObvalinUser = " + obvalinUser.getObvalinNumber());
            }

            if (hostUser.getUserInfo() != null) {
                LogUtil.logDebug("AccountManager", "AccountManager--userInfo = " + hostUser.getUserInfo().getUserId());
            }
        }
        // The helpers are built before registering on the bus, because onEventMainThread uses
        // zoneHttp.
        loginHttp = new LoginHttp();
        zoneHttp = new ZoneHttp();
        actionHttp = new ActionHttp();
        // Registration comes last so that an upload event cannot reach onEventMainThread before
        // zoneHttp exists; clearInstance undoes it.
        EventBus.getDefault().register(this);
    }

    /**
     * 获取登录用户
     *
     * @return 登录用户
     */
    public HostUser getHostUser() {
        // With nothing cached, it reloads the stored host row, keeps it and returns that object
        // itself, which may be null when logged out. Otherwise it returns hostUser.clone(), not
        // the cached instance.
        if (hostUser == null) {
            hostUser = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
            return hostUser;
        } else {
            return (HostUser) hostUser.clone();
        }
    }

    /**
     * 获取经纬度
     *
     * @return 经纬度
     */
    public Location getLocation() {
        return location;
    }

    /**
     * 获取登录用户关联的账号信息
     *
     * @return 关联账号信息，未登录时为null
     */
    public ObvalinUser getObvalinUser() {
        // Reads the linked account from the current hostUser on every call and stores it in the
        // field. It returns null when no host user is loaded, even if the field held an older
        // value.
        if (hostUser != null) {
            obvalinUser = hostUser.getObvalinUser();
            return obvalinUser;
        }
        return null;
    }

    /**
     * 上传经纬度
     *
     * @param longitude 经度
     * @param latitude  纬度
     * @param callback  http回调
     */
    public void updateLocation(final double longitude, final double latitude, final IAsyncHttpResultCallback callback) {
        // This call goes through LocationHttpImpl. fetchNearbyUsers instead uses ActionHttpImpl
        // and stores its reply only in lastLocation.
        LocationHttpImpl.uploadLocation(getHostUserId(), getUserToken(), longitude, latitude, new IAsyncHttpResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Only on success are the in-memory location and its database row moved to the new
                // coordinates; a failure leaves both as they were. getLocation hands out this same
                // object, so earlier callers see the change too.
                location.setLongitude(longitude);
                location.setLatitude(latitude);
                FaceMainDatabaseHelper.getHelper(context).updateLocation(location);
                callback.onSuccess(obj);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onFailure(String message, int retCode) {
                callback.onFailure(message, retCode);
            }
        });
    }

    /**
     * 获取AccountManager实例
     *
     * @param context 上下文
     * @return AccountManager实例
     */
    public static AccountManager getInstance(Context context) {
        // Builds the manager lazily. The context argument matters only on the first call or the
        // first after clearInstance; later calls return the existing manager whatever context they
        // pass.
        if (instance == null) {
            instance = new AccountManager(context);
        }

        return instance;
    }

    public static void clearInstance() {
        // Unregisters before dropping the reference, so the old manager no longer receives upload
        // events once a new one is built.
        if (instance != null)
            EventBus.getDefault().unregister(instance);
        instance = null;
    }

    /**
     * 发布录制的视频：SelectCoverActivity 发出的视频及封面连同话题、标签上传
     */
    public void onEventMainThread(EventBusMsgUploadVideo msg) {
        // Handles upload requests posted on the event bus. The video's local URLs become files,
        // and the message's topic and tag ids go into uploadVideo's score and thirdPortId slots.
        Video video = msg.getVideo();
        // substring drops as many leading characters as fileUrlPrefix has, to turn each URL into a
        // plain file path. A URL shorter than the prefix makes substring throw
        // StringIndexOutOfBoundsException.
        zoneHttp.uploadVideo(video, new File(video.getVideoUrl().substring(Constants.fileUrlPrefix.length())),
                new File(video.getVideoPicUrl().substring(Constants.fileUrlPrefix.length())), msg.getTopicIds(), msg.getTagIds(),
                new IAsyncHttpResultCallback() {
                    // The outcome is not handled here. ZoneHttp.uploadVideo still posts an
                    // EventBusMsgUploadVideoCallback on both success and failure, and listeners
                    // learn the result from that event.
                    public void onStart() {
                    }

                    public void onSuccess(Object obj) {
                    }

                    public void onFailure(String message, int retCode) {
                    }
                });
    }

    /**
     * 获取是否登录
     *
     * @return true表示已登录，false表示未登录
     */
    public boolean isLoggedIn() {
        // Reads the flag that onLoginSuccess sets and logout2 clears; it is false when never
        // written.
        return preferences.getBoolean(Constants.keyIsLogin, false);
    }

    /**
     * 获取用户账号ID
     *
     * @return 用户ID
     */
    public long getHostUserId() {
        // Returns -1 when no id is saved, for example before the first login or after logout2
        // removes the key. Every request still sends this value.
        long hostUserId = preferences.getLong(Constants.keyUserId, -1);

        return hostUserId;
    }

    /**
     * 获取用户令牌
     *
     * @return 令牌
     */
    public String getUserToken() {
        // Returns null until a login or startApp saves a token, and again after logout2.
        String userToken = preferences.getString(Constants.keyUserToken, null);

        return userToken;
    }

    /**
     * 获取用户性别
     *
     * @return 性别
     */
    public int getHostUserSex() {
        // Returns -1 when no host user is loaded; otherwise it returns the sex from the cached
        // host user's info, not from preferences.
        int sex = hostUser == null ? -1 : hostUser.getUserInfo().getSex();

        return sex;
    }

    /**
     * 获取是否开启通知
     *
     * @return true表示开启，false表示关闭
     */
    public boolean isNotifyEnabled() {
        // Defaults to true when never set, so notifications count as on until
        // setNotifyEnabled(false) writes this same key.
        boolean enabled = preferences.getBoolean(Constants.keyIsEightMinsFirst, true);

        return enabled;
    }

    /**
     * 获取是否开启声音提示
     *
     * @return true表示开启，false表示关闭
     */
    public boolean isSoundEnabled() {
        // Uses the key that setSoundEnabled writes. Its default is true, so sound counts as on for
        // a new install.
        boolean enabled = preferences.getBoolean(Constants.keyIsChatFirst, true);

        return enabled;
    }

    /**
     * 获取是否开启提醒
     *
     * @return true表示开启，false表示关闭
     */
    public boolean isShakeEnabled() {
        // Uses the key that setShakeEnabled writes. Its default is true.
        boolean enabled = preferences.getBoolean(Constants.keyIsJoinFirst, true);

        return enabled;
    }

    /**
     * 获取用户信息
     *
     * @param userId          用户ID
     * @param isGetFromServer 若为true且本地有缓存则直接返回缓存，否则从服务器拉取
     * @param callback        http回调
     */
    public void fetchUserInfo(final long userId, final boolean isGetFromServer, final IAsyncHttpResultCallback callback) {
        // The local contact row, looked up by host id and target id, is returned only when it
        // exists and isGetFromServer is true. Then onStart and onSuccess run at once on the
        // calling thread. Every other case goes through fetchUserDetail, which also stores the
        // reply; for example, a cached row with the flag false still causes a network call.
        UserInfo userInfoCache = ContactDatabaseHelper.getHelper(context).queryFriendByUserId(getHostUserId(), userId);
        if ((userInfoCache != null) && isGetFromServer) {
            callback.onStart();
            callback.onSuccess(userInfoCache);
        } else {
            actionHttp.fetchUserDetail(userId, callback);
        }
    }

    /**
     * 动作http类
     */
    public class ActionHttp {
        /**
         * Only the outer manager can create it, and as an inner class it reaches context, hostUser
         * and the preference getters of that manager.
         */
        private ActionHttp() {
        }

        /**
         * 上传经纬度并获取附近的人
         *
         * @param longitude 经度
         * @param latitude  纬度
         * @param callback  http回调
         */
        public void fetchNearbyUsers(double longitude, double latitude, final IAsyncHttpResultCallback callback) {

            // The reply is cast to Location and kept in lastLocation before the caller gets it.
            // Neither location nor the database changes here.
            ActionHttpImpl.updateLocation(getHostUserId(), getUserToken(), longitude, latitude, new IAsyncHttpResultCallback() {

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    lastLocation = (Location) obj;
                    callback.onSuccess(lastLocation);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }

        /**
         * 给用户点赞
         *
         * @param userId   用户ID
         * @param callback http回调
         */
        public void likeUser(final long userId, final IAsyncHttpResultCallback callback) {

            ActionHttpImpl.likeUser(getHostUserId(), getUserToken(), userId, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    // The success object is the new like total, as an Integer. It is written to
                    // the nearby-user cache and, if the user is a saved contact, to that contact
                    // row with hasLike set true, before the caller hears of it.
                    int likeCount = (Integer) obj;
                    NearUserInfoCache.getInstance(context).updateLikeCount(userId, likeCount);
                    updateLikeCount(userId, likeCount);
                    callback.onSuccess(obj);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }


        /**
         * 获取用户详情
         *
         * @param userId   用户ID
         * @param callback http回调
         */
        public void fetchUserDetail(final long userId, final IAsyncHttpResultCallback callback) {

            // On success the reply goes through four steps, in order: the nearby cache, the
            // contact table, the host row when the user is the host, and the like records. The
            // caller then gets the merged contact row rather than the raw reply.
            ActionHttpImpl.getUserInfo(getHostUserId(), getUserToken(), userId, new IAsyncHttpResultCallback() {

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    UserInfo userInfo2 = (UserInfo) obj;

                    // The raw reply updates the nearby cache first. It then gets the host id and
                    // save time, so the contact row is tagged with its owner and age.
                    NearUserInfoCache.getInstance(context).updateUserInfo2(userInfo2);

                    userInfo2.setHostUserId(getHostUserId());
                    userInfo2.setLocalSaveTime(System.currentTimeMillis());
                    // State 2 gives an existing contact row database state 2, while an unknown
                    // user is inserted with state 0. The returned object is the stored row, so
                    // later steps read merged values.
                    UserInfo userInfo = saveUserInfo(userInfo2, 2);
                    // When the fetched user is the logged-in user, seven profile fields are copied
                    // into the stored host row, which is saved and becomes the new hostUser. Other
                    // stored host fields, such as the token and video card, keep their stored
                    // values.
                    if (hostUser.getUserId() == userId) {
                        HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();

                        hostUserTmp.getUserInfo().setHeadUrl(userInfo.getHeadUrl());
                        hostUserTmp.getUserInfo().setLikeTotalNum(userInfo.getLikeTotalNum());
                        hostUserTmp.getUserInfo().setNickName(userInfo.getNickName());
                        hostUserTmp.getUserInfo().setUserDescript(userInfo.getUserDescript());
                        hostUserTmp.getUserInfo().setAge(userInfo.getAge());
                        hostUserTmp.getUserInfo().setBirthday(userInfo.getBirthday());
                        hostUserTmp.getUserInfo().setConstellation(userInfo.getConstellation());

                        hostUserTmp.setUserInfo(hostUserTmp.getUserInfo());
                        FaceMainDatabaseHelper.getHelper(context).updateHostUser(hostUserTmp);
                        hostUser = hostUserTmp;
                    }
                    // Like records for this user get the same refreshed values that were just
                    // saved for the contact.
                    updateLikeList(userInfo);
                    callback.onSuccess(userInfo);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }

        /**
         * 更新点赞列表
         *
         * @param userInfo 用户信息
         */
        final void updateLikeList(UserInfo userInfo) {
            // The owner id comes from getHostUser(), which returns a clone of the cached host user
            // when one is loaded. A null list means there are no like records and nothing is
            // written. Each record found gets the profile, relation and like fields of userInfo
            // and is saved one by one; its database state stays as stored.
            List<UserInfo> likeFriend = LikeDatabaseHelper.getHelper(context).queryLikeByUserId(getHostUser().getUserId(), userInfo.getUserId());
            if (likeFriend != null) {
                for (UserInfo userInfo1 : likeFriend) {
                    userInfo1.setUserRelationType(userInfo.getUserRelationType());
                    userInfo1.setLocalSaveTime(userInfo.getLocalSaveTime());
                    userInfo1.setHostUserId(getHostUserId());
                    userInfo1.setAge(userInfo.getAge());
                    userInfo1.setBirthday(userInfo.getBirthday());
                    userInfo1.setConstellation(userInfo.getConstellation());
                    userInfo1.setHeadUrl(userInfo.getHeadUrl());
                    userInfo1.setLikeTotalNum(userInfo.getLikeTotalNum());
                    userInfo1.setLocationDistance(userInfo.getLocationDistance());
                    userInfo1.setNickName(userInfo.getNickName());
                    userInfo1.setSex(userInfo.getSex());
                    userInfo1.setUserDescript(userInfo.getUserDescript());
                    userInfo1.setUserType(userInfo.getUserType());
                    userInfo1.setLocationTime(userInfo.getLocationTime());
                    userInfo1.setVideoCard(userInfo.getVideoCard());
                    userInfo1.setHasLike(userInfo.isHasLike());
                    LikeDatabaseHelper.getHelper(context).updateLike(userInfo1);
                }
            }
        }

        /**
         * 获取用户视频
         *
         * @param userId   用户ID
         * @param page     页码
         * @param callback http回调
         */
        public void fetchVideoList(final long userId, final int page, final IAsyncHttpResultCallback callback) {

            ActionHttpImpl.getUserVideoList(getHostUserId(), getUserToken(), userId, page, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    // Only the host's own list, and only page 0, is cached. The host's video table
                    // is emptied and refilled with this page, each video tagged with the host id.
                    // Later pages and other users' lists pass through uncached, so after a refresh
                    // the table holds just the first page.
                    UserVideoList videoList = (UserVideoList) obj;
                    //如果是本地userid，那就缓存到数据表
                    if (userId == getHostUserId()) {
                        if (page == 0) {
                            VideoDatabaseHelper.getHelper(context).cleanVideoList(getHostUserId());
                            for (int i = 0; i < videoList.getVideos().size(); i++) {
                                LogUtil.logDebug("AccountManager", "getVideoList--insertVideo");
                                Video video = (Video) videoList.getVideos().get(i);
                                video.setUserId(getHostUserId());
                                VideoDatabaseHelper.getHelper(context).insertVideo(video);
                            }
                        }
                    }
                    callback.onSuccess(obj);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }

        /**
         * 加好友
         *
         * @param userId   用户ID
         * @param callback http回调
         */
        public void addFriend(final long userId, final int relationType, final IAsyncHttpResultCallback callback) {
            ActionHttpImpl.followUser(getHostUserId(), getUserToken(), userId, relationType, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    UserInfo userInfo2 = (UserInfo) obj;
                    NearUserInfoCache.getInstance(context).updateUserInfo2(userInfo2);
                    // State 0 keeps the database state carried by the reply on an existing row; an
                    // unknown user is inserted with state 0. The contact-changed event lets
                    // listeners refresh before the caller's onSuccess runs.
                    saveUserInfo(userInfo2, 0);

                    EventBus.getDefault().post(new EventBusMsgContactChanged(userInfo2));

                    callback.onSuccess(obj);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }

        /**
         * 举报用户
         *
         * @param userId   用户ID
         * @param callback http回调
         */
        public void updateFriendRelation(final long userId, final int relationType, final int subRelationType, final IAsyncHttpResultCallback callback) {

            ActionHttpImpl.reportUser(getHostUserId(), getUserToken(), userId, relationType, subRelationType, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    // Only a user already stored as a contact is changed locally: relation type 4
                    // is saved and announced. A user with no contact row gets no local change, but
                    // the caller still gets onSuccess with the reply.
                    if (ContactDatabaseHelper.getHelper(context).isExists(getHostUserId(), userId)) {
                        UserInfo userInfo = ContactDatabaseHelper.getHelper(context).queryFriendByUserId(getHostUserId(), userId);
                        userInfo.setHostUserId(getHostUserId());
                        userInfo.setUserRelationType(4);
                        userInfo.setLocalSaveTime(System.currentTimeMillis());
                        ContactDatabaseHelper.getHelper(context).updateFriend(userInfo);
                        EventBus.getDefault().post(new EventBusMsgContactChanged(userInfo));
                    }
                    callback.onSuccess(obj);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }

        /**
         * 更新好友关系
         *
         * @param userId     用户ID
         * @param friendType 好友关系
         * @param callback   http回调
         */
        public void updateFriendType(final long userId, final int friendType, final IAsyncHttpResultCallback callback) {

            ActionHttpImpl.defriendUser(getHostUserId(), getUserToken(), userId, friendType, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    if (ContactDatabaseHelper.getHelper(context).isExists(getHostUserId(), userId)) {
                        UserInfo userInfo = ContactDatabaseHelper.getHelper(context).queryFriendByUserId(getHostUserId(), userId);
                        userInfo.setHostUserId(getHostUserId());
                        userInfo.setLocalSaveTime(System.currentTimeMillis());
                        // The stored relation depends only on friendType. For example, friendType
                        // 6 stores relation 4, while friendType 3 or any other value stores 0.
                        if (friendType == 6) {
                            userInfo.setUserRelationType(4);
                        } else {
                            userInfo.setUserRelationType(0);
                        }
                        ContactDatabaseHelper.getHelper(context).updateFriend(userInfo);

                        EventBus.getDefault().post(new EventBusMsgContactChanged(userInfo));
                    }
                    callback.onSuccess(obj);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }


    }

    /**
     * 登录http类
     */
    public class LoginHttp {
        /**
         * Only the outer manager creates it. Its success paths write both preferences and the host
         * row, keeping the two stores in step.
         */
        private LoginHttp() {
        }

        /**
         * 登录成功
         *
         * @param hostUser2 登录账号
         */
        private void onLoginSuccess(HostUser hostUser2) {
            // The cached linked account is cleared first so getObvalinUser rereads it; the id and
            // token are saved before the XMPP login so that it runs after they are stored.
            obvalinUser = null;
            setLoggedIn(true);
            saveHostUserId(hostUser2.getUserId());
            saveUserToken(hostUser2.getUserToken());
            // apply() updates the in-memory preferences at once, so this read sees the true just
            // written and the XMPP login starts here.
            if (isLoggedIn()) {
                XmppServiceImpl.getInstance(context, "com.wee.action.LOGIN").Login();
            }
            // The call SDK logs on with the account that came with this login.
            if (hostUser2.getObvalinUser() != null) {
                SDKApp.app().initialize_sdk((Application) context.getApplicationContext());
                SDKApp.app().logon(context, String.valueOf(hostUser2.getObvalinUser().getObvalinNumber()), hostUser2.getObvalinUser().getObvalinPwd());
            }
        }

        /**
         * 登出
         */
        public void logout2() {

            // The stored host row is deleted using the in-memory hostUser, so this must run before
            // hostUser is set to null below.
            FaceMainDatabaseHelper.getHelper(context).deleteHostUser(hostUser);
            setLoggedIn(false);
            obvalinUser = null;
            // The call SDK is logged off only when the app context instance exists and the SDK
            // reports a login, so a logout without an earlier SDK logon skips it.
            if (RCSAppContext.getInstance() != null && SDKApp.app().is_logined())
                SDKApp.app().logoff(context);
            clearHostUserId();
            clearUserToken();
            // Removing the key brings isAutoLogin back to its default of true, so after logout2 it
            // reads true.
            clearAutoLogin();

            hostUser = null;
            XmppServiceImpl.getInstance(context, "com.wee.action.LOGOUT").logout();

            // Dropping the singleton is the last step. The next getInstance builds a new manager
            // from storage, which now has no host row and a false login flag.
            AccountManager.clearInstance();
        }

        /**
         * 根据手机号密码登录
         *
         * @param loginType   登录类型
         * @param phoneNumber 手机号
         * @param password    密码
         * @param code        验证码
         * @param callback    http回调
         */
        public void loginByMobile(int loginType, String phoneNumber, String password, String code, final IAsyncHttpResultCallback callback) {
            // Sends whatever id and token are stored now, which before a first login are -1 and
            // null.
            LoginHttpImpl.loginByMobile(getHostUserId(), getUserToken(),
                    loginType, phoneNumber, password, code,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            HostUser hostUser3 = (HostUser) obj;
                            // onLoginSuccess runs first and saves the id and token, while hostUser
                            // still holds the previous user; the database row and hostUser are
                            // replaced only afterwards.
                            onLoginSuccess(hostUser3);
                            // Any old host row is deleted before the new one is inserted, so
                            // either branch ends with this user's row alone. The caller then
                            // receives the same object now held in hostUser, not a clone.
                            if (FaceMainDatabaseHelper.getHelper(context).isHostUserExist()) {
                                HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                                FaceMainDatabaseHelper.getHelper(context).deleteHostUser(hostUserTmp);
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            } else {
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            }

                            hostUser = hostUser3;
                            callback.onSuccess(hostUser);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

        /**
         * 自动登录令牌
         *
         * @param token    令牌
         * @param callback http回调
         */
        public void loginAuto(String token, final IAsyncHttpResultCallback callback) {
            // Follows the same success path as loginByMobile. The given token is sent next to the
            // stored id and token.
            LoginHttpImpl.loginAuto(getHostUserId(), getUserToken(), token,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            HostUser hostUser3 = (HostUser) obj;
                            onLoginSuccess(hostUser3);
                            if (FaceMainDatabaseHelper.getHelper(context).isHostUserExist()) {
                                HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                                FaceMainDatabaseHelper.getHelper(context).deleteHostUser(hostUserTmp);
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            } else {
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            }

                            hostUser = hostUser3;
                            callback.onSuccess(hostUser);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }


        /**
         * 请求验证码
         *
         * @param phoneNumber 手机号
         * @param type        验证码类型
         * @param callback    http回调
         */
        public void requestAuthcode(String phoneNumber, int type, final IAsyncHttpResultCallback callback) {
            // Only passes the reply through; no login state or local table changes.
            LoginHttpImpl.requestSendAuthcode(getHostUserId(), getUserToken(), phoneNumber, type,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            callback.onSuccess(obj);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

        /**
         * 根据手机号注册
         *
         * @param registerType        注册类型
         * @param phoneNumber         手机号
         * @param password            密码
         * @param code                验证码
         * @param recommendedNickName 推荐昵称
         * @param callback            http回调
         */
        public void registerByMobile(int registerType, String phoneNumber, String password, String code, String recommendedNickName, final IAsyncHttpResultCallback callback) {
            // A successful registration is treated as a login: it saves the id and token, starts
            // the chat and call logins and replaces the stored host row.
            LoginHttpImpl.registerByMobile(getHostUserId(), getUserToken(),
                    registerType,
                    phoneNumber, password, code, recommendedNickName,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            HostUser hostUser3 = (HostUser) obj;
                            onLoginSuccess(hostUser3);
                            if (FaceMainDatabaseHelper.getHelper(context).isHostUserExist()) {
                                HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                                FaceMainDatabaseHelper.getHelper(context).deleteHostUser(hostUserTmp);
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            } else {
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            }

                            hostUser = hostUser3;
                            callback.onSuccess(hostUser);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

        /**
         * 第三方登录http
         *
         * @param thirdType   第三方类型
         * @param openid      openid
         * @param accessToken 访问令牌
         * @param imei        设备号
         * @param callback    http回调
         */
        public void loginThirdParty(int thirdType, String openid, String accessToken, String imei, final IAsyncHttpResultCallback callback) {
            // Same success handling as the other login calls; the reply replaces the stored host
            // user.
            LoginHttpImpl.thirdLogin(getHostUserId(), getUserToken(),
                    thirdType,
                    openid, accessToken, imei,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            HostUser hostUser3 = (HostUser) obj;
                            onLoginSuccess(hostUser3);
                            if (FaceMainDatabaseHelper.getHelper(context).isHostUserExist()) {
                                HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                                FaceMainDatabaseHelper.getHelper(context).deleteHostUser(hostUserTmp);
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            } else {
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                            }
                            hostUser = hostUser3;
                            callback.onSuccess(hostUser);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

        /**
         * 获取Rcloud令牌
         *
         * @param callback http回调
         */
        public void fetchRcloudToken(final IAsyncHttpResultCallback callback) {
            // Only passes the server's reply to the caller, with no local storage.
            LoginHttpImpl.getRcloudToken(getHostUserId(), getUserToken(), new IAsyncHttpResultCallback() {

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onSuccess(Object obj) {
                    callback.onSuccess(obj);
                }

                @Override
                public void onFailure(String message, int retCode) {
                    callback.onFailure(message, retCode);
                }
            });
        }

        /**
         * 请求服务器登出，成功后清除本地登录信息
         *
         * @param callback http回调
         */
        public void logoutRemote(String obvalinCode, final IAsyncHttpResultCallback callback) {
            // Local state is cleared only after the server confirms; on failure the stored login
            // stays. logout2 runs before the caller's onSuccess, so inside that callback
            // getInstance already returns a new, logged-out manager.
            LoginHttpImpl.logout(getHostUserId(), getUserToken(), obvalinCode,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            HostUser hostUser3 = (HostUser) obj;

                            logout2();

                            callback.onSuccess(hostUser3);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }


        /**
         * 启动应用时上报
         *
         * @param pid      设备类型（UserAgent）
         * @param f        渠道
         * @param w        屏幕宽
         * @param h        屏幕高
         * @param imei     设备号
         * @param imsi     设备号
         * @param callback http回调
         */
        public void startApp(int pid, int f, int w, int h, String imei, String imsi, final IAsyncHttpResultCallback callback) {
            // Here the id and token come after the device and screen values, in a different
            // position from the other calls.
            LoginHttpImpl.startApp(pid, f, w, h, getHostUserId(), getUserToken(), imei, imsi,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            // The caller is told before local state changes, so during its
                            // onSuccess getHostUserId and hostUser still hold the values from
                            // before this reply.
                            callback.onSuccess(obj);
                            HostUser hostUser3 = (HostUser) obj;

                            // An existing host row keeps all its fields except the id and token,
                            // which come from the reply. With no row, the whole reply is stored;
                            // in neither case is the login flag changed.
                            if (FaceMainDatabaseHelper.getHelper(context).isHostUserExist()) {
                                HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                                hostUserTmp.setUserId(hostUser3.getUserId());
                                hostUserTmp.setUserToken(hostUser3.getUserToken());
                                FaceMainDatabaseHelper.getHelper(context).updateHostUser(hostUserTmp);
                                hostUser = hostUserTmp;
                            } else {
                                FaceMainDatabaseHelper.getHelper(context).insertHostUser(hostUser3);
                                hostUser = hostUser3;

                            }
                            // Saving to preferences last keeps the id and token that requests send
                            // equal to the ones just written to the host row.
                            saveHostUserId(hostUser3.getUserId());
                            saveUserToken(hostUser3.getUserToken());

                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }
    }

    /**
     * zone http类
     */
    public class ZoneHttp {
        /**
         * Only the outer manager creates it. Its calls change the host's profile and video
         * records.
         */
        private ZoneHttp() {
        }

        /**
         * 更新账号详情
         *
         * @param userInfo2 账号详情
         * @param callback  http回调
         */
        public void updateHostUserInfo(UserInfo userInfo2, final IAsyncHttpResultCallback callback) {
            ZoneHttpImpl.updateHostUserInfo(getHostUserId(), getUserToken(), userInfo2,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            HostUser hostUser2 = (HostUser) obj;

                            // Only the info-full flag and the user info come from the reply; the
                            // stored id and token remain, and the updated row becomes hostUser.
                            HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                            hostUserTmp.setIsInfoFull(hostUser2.getIsInfoFull());
                            hostUserTmp.setUserInfo(hostUser2.getUserInfo());

                            FaceMainDatabaseHelper.getHelper(context).updateHostUser(hostUserTmp);
                            hostUser = hostUserTmp;

                            callback.onSuccess(hostUserTmp);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

        /**
         * 上传视频
         *
         * @param video       本地视频
         * @param filePath    视频文件地址
         * @param thumbPath   视频文件预览图地址
         * @param score       分数
         * @param thirdPortId 第三方ID
         * @param callback    http回调
         */
        public void uploadVideo(final Video video, File filePath, File thumbPath, String score, String thirdPortId, final IAsyncHttpResultCallback callback) {
            // The thumbnail is passed before the video file, matching ZoneHttpImpl.uploadVideo's
            // parameter order rather than this method's.
            ZoneHttpImpl.uploadVideo(getHostUserId(), getUserToken(), thumbPath, filePath, score, thirdPortId,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            Video videoTmp = (Video) obj;
                            LogUtil.logDebug("AccountManager", "uploadVideo--insertVideo");

                            // The server's video record updates the local video table. When it is
                            // flagged as the card (videoIsCard 1), it also becomes the video card
                            // on the stored host row and on hostUser.
                            VideoDatabaseHelper.getHelper(context).updateVideo(videoTmp);
                            if (videoTmp.getVideoIsCard() == 1) {
                                HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                                if (hostUserTmp != null) {
                                    hostUserTmp.getUserInfo().setVideoCard(videoTmp);
                                    hostUserTmp.setUserInfo(hostUserTmp.getUserInfo());
                                    FaceMainDatabaseHelper.getHelper(context).updateHostUser(hostUserTmp);
                                    hostUser = hostUserTmp;
                                    // The nearby list's finished flag is set back to false
                                    // whenever a new card video is saved.
                                    if (NearUserInfoCache.getInstance(context).getUserInfoList().isFinish()) {
                                        NearUserInfoCache.getInstance(context).getUserInfoList().setFinish(false);
                                    }
                                }
                            }
                            callback.onSuccess(obj);
                            // Listeners get the local video id together with the server's record.
                            // This event is posted after the caller's onSuccess, so the caller
                            // runs first.
                            EventBus.getDefault().post(new EventBusMsgUploadVideoCallback(video.getVideoId(), videoTmp));
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                            // On failure the same event carries null in place of a video, which is
                            // how listeners tell a failed upload from a finished one.
                            EventBus.getDefault().post(new EventBusMsgUploadVideoCallback(video.getVideoId(), null));
                        }
                    });
        }

        /**
         * 上传文件
         *
         * @param filePath 文件地址
         * @param callback http回调
         */
        public void uploadFile(File filePath, final IAsyncHttpResultCallback callback) {
            ZoneHttpImpl.uploadFile(getHostUserId(), getUserToken(), filePath,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            // The reply is a URL string and goes to the caller unchanged; nothing
                            // is stored locally.
                            String url = (String) obj;
                            callback.onSuccess(url);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

        /**
         * 删除视频
         *
         * @param videoId  视频ID
         * @param callback http回调
         */
        public void deleteVideo(final long videoId, final IAsyncHttpResultCallback callback) {
            ZoneHttpImpl.deleteVideo(getHostUserId(), getUserToken(), videoId,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            // The reply is the host's refreshed user info. It replaces the info on
                            // the stored host row before the local video is removed.
                            UserInfo userInfo = (UserInfo) obj;
                            HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                            hostUserTmp.setUserInfo(userInfo);
                            FaceMainDatabaseHelper.getHelper(context).updateHostUser(hostUserTmp);
                            hostUser = hostUserTmp;

                            // The local row is deleted only if this video was cached, for example
                            // from the first page of the host's own list. The delete count is
                            // logged without affecting the result.
                            if (VideoDatabaseHelper.getHelper(context).isExists(videoId)) {
                                Video videoTmp = VideoDatabaseHelper.getHelper(context).queryVideoById(videoId);
                                int num = VideoDatabaseHelper.getHelper(context).deleteVideo(videoTmp);
                                LogUtil.logDebug("AccountManager", "删除视频Http接口——--video--" + videoTmp.getVideoUrl());
                                LogUtil.logDebug("AccountManager", "删除视频Http接口——--删除结果 is: " + num);
                            }

                            callback.onSuccess(userInfo);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

        /**
         * 设置视频为封面
         *
         * @param videoId  视频ID
         * @param callback http回调
         */
        public void setVideoCard(final long videoId, final IAsyncHttpResultCallback callback) {
            ZoneHttpImpl.setVideoCard(getHostUserId(), getUserToken(), videoId,
                    new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object obj) {

                            // The old card must be read before hostUser is replaced below, because
                            // afterwards hostUser's info would name the new card. Its local copy
                            // is then unflagged, so no two cached videos keep the card flag.
                            Video oldCard = hostUser.getUserInfo().getVideoCard();

                            Video videoTmp = oldCard == null ? null : VideoDatabaseHelper.getHelper(context).queryVideoById(oldCard.getVideoId());
                            if (videoTmp != null) {
                                videoTmp.setVideoIsCard(0);
                                VideoDatabaseHelper.getHelper(context).updateVideo(videoTmp);
                            }

                            UserInfo userInfo = (UserInfo) obj;
                            HostUser hostUserTmp = FaceMainDatabaseHelper.getHelper(context).queryHostUser();
                            hostUserTmp.setUserInfo(userInfo);
                            FaceMainDatabaseHelper.getHelper(context).updateHostUser(hostUserTmp);
                            hostUser = hostUserTmp;

                            // The new card is flagged only if its video is cached locally; the
                            // caller gets the server's user info either way.
                            videoTmp = VideoDatabaseHelper.getHelper(context).queryVideoById(videoId);
                            if (videoTmp != null) {
                                LogUtil.logDebug("AccountManager", "video:" + videoTmp.getVideoId());
                                videoTmp.setVideoIsCard(1);
                                VideoDatabaseHelper.getHelper(context).updateVideo(videoTmp);
                            }

                            callback.onSuccess(userInfo);
                        }

                        @Override
                        public void onFailure(String message, int retCode) {
                            callback.onFailure(message, retCode);
                        }
                    });
        }

    }

    /**
     * 设置是否登录
     *
     * @param isLogin true表示已登录，false表示未登录
     */
    private void setLoggedIn(boolean isLogin) {
        // Written only by onLoginSuccess and logout2. apply() changes the in-memory value at once
        // and writes to disk later.
        preferences.edit().putBoolean(Constants.keyIsLogin, isLogin).apply();
    }

    /**
     * 设置自动登录
     *
     * @param isAutoLogin true表示自动登录，false表示不自动登录
     */
    public void setAutoLogin(boolean isAutoLogin) {
        // Stores the auto-login choice under keyIsGetContactsFirst; isAutoLogin and clearAutoLogin
        // use the same key.
        preferences.edit().putBoolean(Constants.keyIsGetContactsFirst, isAutoLogin).apply();
    }

    /**
     * 清除自动登录字段
     */
    private void clearAutoLogin() {
        preferences.edit().remove(Constants.keyIsGetContactsFirst).apply();
    }

    /**
     * 检索本地是否为自动登录
     *
     * @return true表示自动登录，false表示不自动登录
     */
    public boolean isAutoLogin() {
        // Defaults to true, so an install that never called setAutoLogin, or one after logout2,
        // counts as auto-login.
        boolean isAutoLogin = preferences.getBoolean(Constants.keyIsGetContactsFirst, true);

        return isAutoLogin;
    }

    /**
     * 保存账号id
     *
     * @param hosUserId 账号id
     */
    private void saveHostUserId(Long hosUserId) {
        // The Long is unboxed for putLong, so passing null throws NullPointerException.
        preferences.edit().putLong(Constants.keyUserId, hosUserId).apply();
    }

    /**
     * 清除账号id
     */
    private void clearHostUserId() {
        preferences.edit().remove(Constants.keyUserId).apply();
    }

    /**
     * 保存用户令牌
     *
     * @param userToken 用户令牌
     */
    private void saveUserToken(String userToken) {
        preferences.edit().putString(Constants.keyUserToken, userToken).apply();
    }

    /**
     * 清除用户令牌
     */
    private void clearUserToken() {
        preferences.edit().remove(Constants.keyUserToken).apply();
    }

    /**
     * 设置是否开启推送
     *
     * @param isNotified true表示开启，false表示关闭
     */
    public void setNotifyEnabled(boolean isNotified) {
        preferences.edit().putBoolean(Constants.keyIsEightMinsFirst, isNotified).apply();
    }

    /**
     * 设置是否开启声音
     *
     * @param isSoundEnabled true表示开启，false表示关闭
     */
    public void setSoundEnabled(boolean isSoundEnabled) {
        preferences.edit().putBoolean(Constants.keyIsChatFirst, isSoundEnabled).apply();
    }

    /**
     * 设置是否开启提醒
     *
     * @param isShake true表示开启，false表示关闭
     */
    public void setShakeEnabled(boolean isShake) {
        preferences.edit().putBoolean(Constants.keyIsJoinFirst, isShake).apply();
    }


    /**
     * 保存好友信息，已存在则更新，否则以状态0插入
     *
     * @param databaseState 为0或1时沿用userInfo的数据库状态，否则更新后标记为2
     */
    public UserInfo saveUserInfo(UserInfo userInfo, int databaseState) {
        // The host id is set on the incoming object first, so both branches store a row owned by
        // the current host.
        userInfo.setHostUserId(getHostUserId());
        // An existing row is updated field by field over the stored copy, so stored fields not
        // listed here keep their values. The stored copy, not the argument, is then returned.
        if (ContactDatabaseHelper.getHelper(context).isExists(getHostUserId(), userInfo.getUserId())) {
            //更新数据
            UserInfo userInfoTmp = ContactDatabaseHelper.getHelper(context).queryFriendByUserId(getHostUserId(), userInfo.getUserId());
            userInfoTmp.setUserRelationType(userInfo.getUserRelationType());
            userInfoTmp.setLocalSaveTime(System.currentTimeMillis());
            userInfoTmp.setHostUserId(userInfo.getHostUserId());
            userInfoTmp.setAge(userInfo.getAge());
            userInfoTmp.setBirthday(userInfo.getBirthday());
            userInfoTmp.setConstellation(userInfo.getConstellation());
            userInfoTmp.setHeadUrl(userInfo.getHeadUrl());
            userInfoTmp.setLikeTotalNum(userInfo.getLikeTotalNum());
            userInfoTmp.setLocationDistance(userInfo.getLocationDistance());
            userInfoTmp.setNickName(userInfo.getNickName());
            userInfoTmp.setSex(userInfo.getSex());
            userInfoTmp.setUserDescript(userInfo.getUserDescript());
            userInfoTmp.setUserType(userInfo.getUserType());
            userInfoTmp.setLocationTime(userInfo.getLocationTime());
            userInfoTmp.setVideoCard(userInfo.getVideoCard());
            userInfoTmp.setHasLike(userInfo.isHasLike());
            LogUtil.logError("AccountManager", "userInfo.getDatabaseState == " + userInfo.getDatabaseState());
            // The argument only chooses the branch. For example, databaseState 1 with userInfo's
            // own state 3 stores 3, while databaseState 2 stores 2 no matter what userInfo
            // carries.
            if (databaseState == 1 || databaseState == 0) {
                userInfoTmp.setDatabaseState(userInfo.getDatabaseState());
            } else {
                userInfoTmp.setDatabaseState(2);
            }

            ContactDatabaseHelper.getHelper(context).updateFriend(userInfoTmp);
            userInfo = userInfoTmp;
        } else {
            // A new contact always starts at state 0, and the argument object itself is inserted
            // and returned.
            userInfo.setDatabaseState(0);
            ContactDatabaseHelper.getHelper(context).insertFriend(userInfo);
        }
        return userInfo;
    }

    /**
     * 更新点赞数
     *
     * @param userId      用户ID
     * @param likeableNum 点赞数
     */
    private void updateLikeCount(long userId, int likeableNum) {
        // Only users already saved as contacts are updated; their like total is replaced and
        // hasLike set true. Users who are not contacts get no local change here.
        if (ContactDatabaseHelper.getHelper(context).isExists(getHostUserId(), userId)) {
            UserInfo userInfo = ContactDatabaseHelper.getHelper(context).queryFriendByUserId(getHostUserId(), userId);
            userInfo.setLikeTotalNum(likeableNum);
            userInfo.setHasLike(true);
            ContactDatabaseHelper.getHelper(context).updateFriend(userInfo);
        }
    }


}
