/*
 * Keeps one RongCloud IM connection for the logged-in account and turns its custom FaceMessage
 * traffic into database rows and EventBus posts. getInstance builds the single instance, and its
 * constructor loads the cloud token from preferences or fetches it from the server; init sets up
 * the SDK, the message types, a worker pool and the resource manager. Login and reconnect go
 * through reconnecting to connectRcloud. A successful connect runs onConnected, which attaches
 * listeners, resends stored messages and posts success to the main handler; failures go through
 * connectionFailed, which retries unless the account is logging out. Outgoing messages are wrapped
 * as module/function JSON and sent, delivery states are written back, and incoming ones are
 * dispatched by parseFaceMessage on module and function names.
 */
package cn.lanrabex.social.library.DataCenter.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.GDApplication;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgCallStatChange;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgContactChanged;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinEnd;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinExitRoom;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinLineUping;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinMatched;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinMatching;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinRobResult;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinRoomChat;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinRoomKickOut;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinUnstart;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImConversation;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImSendOrRev;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgNewFollow;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgNewLike;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgFaceTime;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgRequestCall;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgSystemKick;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.message.CallStatChangePushContent;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.im.message.FaceMessage;
import cn.lanrabex.social.library.DataCenter.im.message.FaceMessageContent;
import cn.lanrabex.social.library.DataCenter.im.message.PushContent;
import cn.lanrabex.social.library.DataCenter.im.message.RequestCallPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContentForChat;
import cn.lanrabex.social.library.DataCenter.im.message.SystemKickContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.EndEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.ExitRoomEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.LineupingEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.MatchedEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.RobResultEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.RoomChatEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.RoomKickOutEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.UnstartEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.Ref;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserInfoWrapper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renrelor.core.common.DiscardOldestPolicy;
import com.renrelor.core.network.DefaultHttpHandler;
import com.renrelor.core.resource.ResourceManager;
import com.renrelor.core.resource.cache.ResourceCacheWrapper;
import com.renrelor.core.resource.compress.ResourceCompressHandler;
import com.renrelor.core.resource.io.FileSysHandler;
import com.renrelor.core.resource.io.IFileSysHandler;
import com.renrelor.core.resource.io.ResourceRemoteWrapper;
import com.renrelor.core.utils.FileUtils;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Singleton: only the Context passed on the first getInstance call is kept, so every later caller
 * shares its preferences file and its Handler thread.
 */
public class XmppServiceImpl {
    private static final String TAG = "XmppServiceImpl";
    /**
     * Created lazily by getInstance and never cleared, so it lives as long as the process.
     */
    private static XmppServiceImpl mInstance;
    /**
     * Worker pool built in init and shared by the file-system and HTTP handlers; it stays null
     * until init runs.
     */
    private ThreadPoolExecutor mExecutor;
    private IFileSysHandler mFileSysHandler;
    /**
     * Account preferences file; the cloud token is kept under Constants.keyRongCloudToken.
     */
    private final SharedPreferences mSharedPreferences;
    /**
     * In-memory copy of the stored token. Null or empty makes reconnecting fetch a new one from
     * the server before connecting.
     */
    public String mRCloudToken;
    // resource dir
    private String mResourceDir;

    private Context mContext;

    /**
     * Client returned by RongIMClient.connect. Null is what lets connectRcloud start a new
     * connect; Login and the LOGIN_FAILED branch of connectionFailed reset it to null.
     */
    private RongIMClient mRongIMClient;
    /**
     * Static and overwritten on every getInstance call; connectionFailed compares it with the
     * logout action string to choose between retrying and disconnecting.
     */
    private static String mAction;


    /**
     * Only FaceMessage content is handled here; text, voice and image messages are registered in
     * init but are dropped by this listener.
     */
    private RongIMClient.OnReceiveMessageListener receiveMessageListener = new RongIMClient.OnReceiveMessageListener() {
        @Override
        public void onReceived(RongIMClient.Message message, int i) {
            if (message.getContent() instanceof FaceMessage) {
                parseFaceMessage(message);
            }
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that constructs the instance, so the first
     * getInstance call must run on a thread with a Looper. The post* methods use it to run state
     * changes on that thread.
     */
    private Handler mMainHandler = new Handler();

    /**
     * Written by SDK callbacks, by connectionFailed and by the status listener; only CONNECTED
     * makes isAuthenticated true.
     */
    ConnectState mConnectedState = ConnectState.DISCONNECTED;

    public static XmppServiceImpl getInstance(Context context, String action) {
        // mAction is replaced even when the instance already exists, so the most recent caller's
        // action decides what the next connectionFailed does.
        mAction = action;
        if (mInstance == null) {
            mInstance = new XmppServiceImpl(context);
        }
        return mInstance;
    }

    private XmppServiceImpl(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(Constants.accountPrefsName, Context.MODE_PRIVATE);
        // Loading the token here lets reconnecting connect straight away. When no token is stored
        // and the account is logged in, getRcloudToken starts an HTTP fetch, and that fetch
        // connects on its own when it succeeds.
        getRcloudToken();
        LogUtil.logError(TAG, "构造函数-");
    }


    /**
     * mExecutor and mFileSysHandler stay null until this runs, so it must come before anything
     * that uses the resource handlers.
     */
    public void init() {

        LogUtil.logError(TAG, "init--");
        RongIMClient.init(mContext);

        try {
            // FaceMessage must be registered so that incoming custom messages arrive as
            // FaceMessage and pass the instanceof check in receiveMessageListener. A failed
            // registration is only printed, and init carries on.
            RongIMClient.registerMessageType(TextMessage.class);
            RongIMClient.registerMessageType(VoiceMessage.class);
            RongIMClient.registerMessageType(ImageMessage.class);
            RongIMClient.registerMessageType(FaceMessage.class);
        } catch (AnnotationNotFoundException e) {
            e.printStackTrace();
        }

        // 25 is only the initial capacity, because a PriorityBlockingQueue grows without bound.
        // Queued Runnables are ordered by their natural ordering, so tasks queued on this pool
        // must be Comparable.
        PriorityBlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<Runnable>(25);

        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger atomicInteger = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "ConnectTask #" + atomicInteger.getAndIncrement());
            }
        };

        // Two core threads, three at most, one second of idle time. With an unbounded queue
        // ThreadPoolExecutor starts threads only up to the core size, so at most two tasks run at
        // once and the rest wait in the queue.
        mExecutor = new ThreadPoolExecutor(2, 3, 1, TimeUnit.SECONDS, workQueue, threadFactory);
        // The handler is used only when the pool rejects a task, which with an unbounded queue
        // happens after shutdown.
        mExecutor.setRejectedExecutionHandler(new DiscardOldestPolicy());

        // Files are kept under the RongCloud resource dir, and this handler shares its pool with
        // the HTTP handler below.
        mFileSysHandler = new FileSysHandler(mExecutor, getResourceDir(mContext), "file", "rong");
        DefaultHttpHandler defaultHttpHandler = new DefaultHttpHandler(mContext, mExecutor);
        ResourceRemoteWrapper remoteWrapper = new ResourceRemoteWrapper(mContext, mFileSysHandler, defaultHttpHandler);
        // getResourceDir is called a second time here; it creates nothing new when RongCloud
        // already exists. The cache subfolder is created before the bitmap cache is built on it.
        File cacheDir = new File(getResourceDir(mContext), "cache");
        if (!cacheDir.exists()) {
            FileUtils.createDirectory(cacheDir, true);
        }
        BitmapLruCache mBitmapLruCache = new BitmapLruCache.Builder(mContext).setDiskCacheLocation(cacheDir).
                setMemoryCacheMaxSize(6164480).build();

        ResourceCompressHandler compressHandler = new ResourceCompressHandler(mContext, mFileSysHandler);
        ResourceCacheWrapper cacheWrapper = new ResourceCacheWrapper(mContext, mBitmapLruCache, mFileSysHandler, compressHandler);


        // Registers the remote and cache wrappers for the whole process; both use mFileSysHandler
        // and so read and write the same files.
        ResourceManager.init(mContext, remoteWrapper, cacheWrapper);


    }

    public void reconnect() {
        // Acts only when the account is logged in and no authenticated connection exists; in every
        // other case the call does nothing.
        if (!isAuthenticated() && AccountManager.getInstance(mContext).isLoggedIn()) {
            LogUtil.logDebug(TAG, "reconnect!!!");
            Login();
        }
    }

    public void Login() {
        // The client is cleared first because connectRcloud skips the connect whenever
        // mRongIMClient is set.
        mRongIMClient = null;
        LogUtil.logDebug(TAG, "invoke Login...");
        // Network type 0 counts as no network. connectionFailed then records NETWORK_UNAVAILABLE,
        // and because it also finds no network it schedules no retry.
        if (DeviceInfo.getNetworkType2(mContext) == 0)
            connectionFailed(ConnectState.NETWORK_UNAVAILABLE);
        else
            reconnecting();

    }


    private void getRcloudToken() {
        // The token comes from preferences first and from the server second. The fetch runs only
        // when nothing is stored, the host user id is not -1 and the account is logged in;
        // otherwise mRCloudToken stays null and no connect starts.
        mRCloudToken = getRongcloudToken();
        if (mRCloudToken == null && (AccountManager.getInstance(mContext).getHostUserId() != -1 && AccountManager.getInstance(mContext).isLoggedIn())) {
            AccountManager.getInstance(mContext).loginHttp.fetchRcloudToken(new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                    LogUtil.logDebug(TAG, "getRcloudToken onStart...");

                }

                @Override
                public void onSuccess(Object entity) {
                    String result = (String) entity;
                    LogUtil.logError(TAG, "getRcloudToken onSuccess");
                    mRCloudToken = result;
                    // The token is saved before connecting so that a later process start finds it
                    // in preferences; the connect then goes ahead with no further call needed.
                    saveRongCloudToken(mRCloudToken);
                    connectRcloud(mRCloudToken);
                }

                @Override
                public void onFailure(String t, int errorNo) {
                    // A failed fetch is only logged, and nothing schedules a retry from here.
                    LogUtil.logDebug(TAG, "getRcloudToken onFailure=" + t);
                }
            });
        }
    }

    void connectRcloud(String rCloudToken) {
        LogUtil.logDebug(TAG, "--Rcloud connect--");

        // Starts a connect only when no client exists and the token is non-empty; an empty token
        // does nothing. An exception thrown by connect is printed and leaves mRongIMClient null.
        if (mRongIMClient == null)
            try {
                if (!TextUtils.isEmpty(rCloudToken)) {
                    mRongIMClient = RongIMClient.connect(rCloudToken, new RongIMClient.ConnectCallback() {
                        @Override
                        public void onSuccess(String s) {
                            LogUtil.logDebug(TAG, "--Rcloud connect--onSuccess-------userId=" + s);
                            onConnected();
                        }

                        @Override
                        public void onError(ErrorCode errorCode) {
                            LogUtil.logDebug(TAG, "--Rcloud connect--errorCode-------" + errorCode.getValue());
                            // A rejected token is removed from memory and from preferences, then
                            // Login runs again; it finds the token empty and fetches a new one
                            // before connecting. Any other error is posted to the main handler as
                            // LOGIN_FAILED, which retries after mReconnectTimeout seconds.
                            if (errorCode.getValue() == ErrorCode.TOKEN_INCORRECT.getValue()) {
                                mRCloudToken = null;
                                removeRongCloudToken();
                                Login();
                            } else
                                postConnectionFailed(ConnectState.LOGIN_FAILED);
                        }
                    });
                }
            } catch (Exception e) {
                LogUtil.logDebug(TAG, "--Rcloud connect--Exception-------");
                e.printStackTrace();
            }
    }

    void onConnected() {
        // The state is set to CONNECTED first so that the resends below pass the isAuthenticated
        // check in rongIMSendMessage. Listeners are attached next, stored messages are resent
        // after that, and the success handling is posted last.
        mConnectedState = ConnectState.CONNECTED;
        setOnReceiveMessageListener();
        setConnectStateListener();
        sendOfflineMessages();
        postConnectionScuessed();
    }

    private void setOnReceiveMessageListener() {
        // The receive listener can only be set on a client instance; when there is none, incoming
        // messages do not reach parseFaceMessage.
        if (mRongIMClient != null)
            mRongIMClient.setOnReceiveMessageListener(receiveMessageListener);
    }

    private void setConnectStateListener() {
        // Maps SDK status values onto ConnectState. Any status not listed leaves mConnectedState
        // unchanged.
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus connectionStatus) {
                LogUtil.logDebug(TAG, "RongIMClient ConnectionStatus onChanged=" + connectionStatus);
                switch (connectionStatus) {
                    case DISCONNECTED:
                        mConnectedState = ConnectState.DISCONNECTED;
                        break;
                    case CONNECTED:
                        mConnectedState = ConnectState.CONNECTED;
                        // A CONNECTED status runs onConnected again. The listeners are attached
                        // again, stored messages are queried and resent again, and success is
                        // posted again.
                        onConnected();
                        break;
                    case CONNECTING:
                        mConnectedState = ConnectState.CONNECTING;
                        break;
                    case UNKNOWN:
                        mConnectedState = ConnectState.UNKNOWN;
                        break;
                    case NETWORK_UNAVAILABLE:
                        mConnectedState = ConnectState.NETWORK_UNAVAILABLE;
                        break;
                    case KICKED_OFFLINE_BY_OTHER_CLIENT:
                        mConnectedState = ConnectState.KICKED_OFFLINE_BY_OTHER_CLIENT;
                        break;
                }
            }
        });
    }

    private void sendOfflineMessages() {
        // Loads stored messages for the host user, passing 1 and 4 as they stand. Each one is
        // resent through sendMessage, which writes it back before sending; a null list is only
        // logged.
        List<SendIMPushContent> offMessages = FaceMessageDatabaseHelper.getHelper(mContext)
                .querySendIMPushContents(AccountManager.getInstance(mContext).getHostUserId(),
                        1, 4);
        if (offMessages != null) {
            LogUtil.logDebug(TAG, "sendOfflineMessages offMessages.size=" + offMessages.size());
            for (SendIMPushContent imPushContent : offMessages) {
                sendMessage(imPushContent.getTargetUserId(), "chat", "sendIMContent", imPushContent);
            }
        } else {
            LogUtil.logDebug(TAG, "sendOfflineMessages offMessages.size=0");
        }
    }

    /**
     * Records a message locally without sending it. It is written with the given delivery state
     * and becomes the conversation's last message, and both the conversation and the message are
     * saved.
     */
    public void updateMessage(long targetUserId, PushContent imPushContent, int state) {
        if (imPushContent instanceof SendIMPushContent) {
            SendIMPushContent sendIMContent = (SendIMPushContent) imPushContent;
            // Finding or creating the conversation first gives the message a conversation to link
            // to and makes sure the conversation has a stored row.
            FaceIMConversation faceIMConversation = getFaceConversation(targetUserId);
            sendIMContent.setTargetUserId(targetUserId);
            sendIMContent.setDeliveryState(state);
            sendIMContent.setConversation(faceIMConversation);
            faceIMConversation.setLastChatContent(sendIMContent);
            FaceMessageDatabaseHelper.getHelper(mContext).updateConversation(faceIMConversation);
            int result;
            // An _id of 0 means the message has no row yet, so it is inserted; for example, _id 17
            // updates that row instead.
            if (sendIMContent.get_id() != 0) {
                result = FaceMessageDatabaseHelper.getHelper(mContext).updateSendIMPushContent((SendIMPushContent) imPushContent);
                LogUtil.logError(TAG, "update sendIMPushContent!");
            } else {
                result = FaceMessageDatabaseHelper.getHelper(mContext).insertSendIMPushContent((SendIMPushContent) imPushContent);
                LogUtil.logError(TAG, "insert sendIMPushContent!");
            }
            // Both events are posted only when the write reports 1; any other result is only
            // logged, and listeners are not told.
            if (result == 1) {
                EventBus.getDefault().post(new EventBusMsgImSendOrRev((SendIMPushContent) imPushContent));
                EventBus.getDefault().post(new EventBusMsgImConversation(faceIMConversation));
            } else {
                LogUtil.logDebug(TAG, "insertSendIMPushContent faile...");
            }
        }
    }

    public void updateMessage(long targetUserId, PushContent imPushContent) {
        // Shortcut that records the message with delivery state 0.
        updateMessage(targetUserId, imPushContent, 0);
    }

    // 发送聊天消息
    public void sendIMMessage(long targetUserId, String pushModule, String pushFunction, PushContent pushContent) {
        // Needs both a client and the CONNECTED state. Otherwise nothing is stored or sent, and
        // connectionFailed runs with the current state, which may start a reconnect.
        if (isAuthenticated() && mRongIMClient != null) {
            LogUtil.logError(TAG, "发消息啦......");
            String faceMessageContent = null;
            SendIMPushContent sendIMPushContent = null;
            if (pushContent instanceof SendIMPushContent) {
                // Copies chosen fields into a SendIMPushContentForChat so the wire form carries a
                // parsed Ref object instead of the stored JSON string. Fields that are not copied
                // here are not sent.
                SendIMPushContentForChat sendIMContent = new SendIMPushContentForChat();
                sendIMContent.setContent(((SendIMPushContent) pushContent).getContent());
                sendIMContent.setHostUserId(((SendIMPushContent) pushContent).getHostUserId());
                sendIMContent.setSendType(((SendIMPushContent) pushContent).getSendType());
                sendIMContent.setVideo_url(((SendIMPushContent) pushContent).getVideo_url());
                sendIMContent.setVideoThumUrl(((SendIMPushContent) pushContent).getVideoThumUrl());
                sendIMContent.setTargetUserId(((SendIMPushContent) pushContent).getTargetUserId());
                sendIMContent.setDirection(((SendIMPushContent) pushContent).getDirection());
                sendIMContent.setTime(((SendIMPushContent) pushContent).getTime());
                Ref ref = JSON.parseObject(((SendIMPushContent) pushContent).getRef(), Ref.class);
                sendIMContent.setRef(ref);
                LogUtil.logDebug(TAG, "ref = " + JSON.toJSONString(ref));
                // The chat payload is a JSON string inside the FaceMessageContent JSON, so the
                // receiver parses twice: first the wrapper, then its content, as parseFaceMessage
                // and parseImMessage do.
                faceMessageContent = JSON.toJSONString(sendIMContent);
                LogUtil.logDebug(TAG, "jsoncontent = " + faceMessageContent);
                sendIMPushContent = (SendIMPushContent) pushContent;
            }

            // When pushContent is not a SendIMPushContent, content stays null and only the module
            // and function names are sent.
            FaceMessageContent faceMessageWrapper = new FaceMessageContent();
            faceMessageWrapper.setPushModule(pushModule);
            faceMessageWrapper.setPushFunction(pushFunction);
            faceMessageWrapper.setContent(faceMessageContent);
            String jsonContent = JSON.toJSONString(faceMessageWrapper);
            FaceMessage rongFaceMessage = new FaceMessage(jsonContent);
            // push desc
            if (null != sendIMPushContent && sendIMPushContent.getSendType() != 2) {
                // Send type 2 gets no push text. Types 0 and 1 get the host's nickname followed by
                // a message phrase or a short-video phrase, from buildPushContent.
                rongFaceMessage.setPushContent(buildPushContent(sendIMPushContent.getSendType()));
            }
            // rongIMSendMessage checks authentication again before it sends.
            if (mRongIMClient != null)
                rongIMSendMessage(rongFaceMessage, targetUserId, pushContent);
        } else {
            connectionFailed(mConnectedState);
        }
    }

    // 保存并发送消息（离线消息重发）
    private void sendMessage(long targetUserId, String pushModule, final String pushFunction, final PushContent pushContent) {
        // Path used to resend stored messages. It saves the message and its conversation before
        // sending: an update when the message has an _id, an insert otherwise. Unlike
        // sendIMMessage, it checks no connection itself and serializes the stored object rather
        // than a SendIMPushContentForChat copy.
        String faceMessageContent = null;
        SendIMPushContent sendIMPushContent = null;
        if (pushContent instanceof SendIMPushContent) {
            faceMessageContent = JSON.toJSONString(pushContent);
            sendIMPushContent = (SendIMPushContent) pushContent;
            FaceIMConversation faceIMConversation = getFaceConversation(targetUserId);
            sendIMPushContent.setTargetUserId(targetUserId);
            sendIMPushContent.setConversation(faceIMConversation);
            faceIMConversation.setLastChatContent(sendIMPushContent);
            FaceMessageDatabaseHelper.getHelper(mContext).updateConversation(faceIMConversation);
            int result;
            if (sendIMPushContent.get_id() != 0)
                result = FaceMessageDatabaseHelper.getHelper(mContext).updateSendIMPushContent((SendIMPushContent) pushContent);
            else
                result = FaceMessageDatabaseHelper.getHelper(mContext).insertSendIMPushContent((SendIMPushContent) pushContent);

            // Only logs; a failed write does not stop the send below.
            if (result == 1) {
                LogUtil.logError(TAG, "发送离线消息成功");
            } else {
                LogUtil.logDebug(TAG, "insertSendIMPushContent failure...");
            }
        }

        FaceMessageContent faceMessageWrapper = new FaceMessageContent();
        faceMessageWrapper.setPushModule(pushModule);
        faceMessageWrapper.setPushFunction(pushFunction);
        faceMessageWrapper.setContent(faceMessageContent);
        String jsonContent = JSON.toJSONString(faceMessageWrapper);
        FaceMessage rongFaceMessage = new FaceMessage(jsonContent);
        // push desc
        if (null != sendIMPushContent && sendIMPushContent.getSendType() != 2) {
            String pushContentStr = buildPushContent(sendIMPushContent.getSendType());
            // buildPushContent returns null when the host user's nickname is not known, and then
            // no push text is set.
            if (pushContentStr != null) {
                rongFaceMessage.setPushContent(pushContentStr);
            }
        }
        // rongIMSendMessage does the connection check. On the resend path, onConnected has set
        // CONNECTED just before this runs.
        rongIMSendMessage(rongFaceMessage, targetUserId, pushContent);
    }

    /**
     * Builds the notification text from the host user's nickname. For example, nickname N with
     * sendType 0 gives N followed by the message phrase, and sendType 1 gives N followed by the
     * short-video phrase. Any other sendType gives N alone, and a missing host user, profile or
     * nickname gives null.
     */
    private String buildPushContent(int sendType) {
        AccountManager am = AccountManager.getInstance(mContext);
        String pushContent = null;
        if (am.getHostUser() != null && am.getHostUser().getUserInfo() != null && am.getHostUser().getUserInfo().getNickName() != null) {
            StringBuffer sb = new StringBuffer(am.getHostUser().getUserInfo().getNickName());

            if (sendType == 0) {
                sb.append("给您发送一条消息");
            } else if (sendType == 1) {
                sb.append("给您发送一个短视频");
            }
            pushContent = sb.toString();
        }
        return pushContent;
    }

    // 8分钟 发聊天
    public void sendGroupMessage(long targetId, String pushModule, final String pushFunction, final PushContent pushContent) {
        // Chat-room counterpart of sendIMMessage. Nothing is stored locally, and the whole
        // RoomChatEightMinPushContent is serialized as the content; any other PushContent type is
        // sent with null content.
        String faceMessageContent = null;
        RoomChatEightMinPushContent roomChatEightMinPushContent = null;
        if (pushContent instanceof RoomChatEightMinPushContent) {
            faceMessageContent = JSON.toJSONString(pushContent);
            roomChatEightMinPushContent = (RoomChatEightMinPushContent) pushContent;
        }

        FaceMessageContent faceMessageWrapper = new FaceMessageContent();
        faceMessageWrapper.setPushModule(pushModule);
        faceMessageWrapper.setPushFunction(pushFunction);
        faceMessageWrapper.setContent(faceMessageContent);
        String jsonContent = JSON.toJSONString(faceMessageWrapper);
        FaceMessage rongFaceMessage = new FaceMessage(jsonContent);
        // The connection check is done inside rongIMSendGroupMessage.
        rongIMSendGroupMessage(rongFaceMessage, targetId, pushContent);

    }

    // 发送消息
    private void rongIMSendMessage(FaceMessage rongFaceMessage, long targetId, final PushContent pushContent) {
        // Sends a PRIVATE conversation message to the user whose numeric id is passed as a string.
        // On success the stored message gets delivery state 1 and on error state 3, and both paths
        // post EventBusMsgImSendOrRev so listeners see the change either way. Other PushContent
        // types get no state update and no event.
        if (isAuthenticated() && mRongIMClient != null) {
            LogUtil.logError(TAG, "发消息--");
            mRongIMClient.sendMessage(RongIMClient.ConversationType.PRIVATE, String.valueOf(targetId), rongFaceMessage, new RongIMClient.SendMessageCallback() {
                @Override
                public void onSuccess(int i) {
                    LogUtil.logDebug(TAG, "sendMessage onSuccess....");
                    if (pushContent instanceof SendIMPushContent) {
                        updateSendIMPushContent((SendIMPushContent) pushContent, 1);
                        EventBus.getDefault().post(new EventBusMsgImSendOrRev((SendIMPushContent) pushContent));
                    }
                }

                @Override
                public void onError(int i, ErrorCode errorCode) {
                    LogUtil.logDebug(TAG, "sendMessage onError....");
                    if (pushContent instanceof SendIMPushContent) {
                        updateSendIMPushContent((SendIMPushContent) pushContent, 3);
                        EventBus.getDefault().post(new EventBusMsgImSendOrRev((SendIMPushContent) pushContent));
                    }
                }

                @Override
                public void onProgress(int i, int i2) {

                }
            });
        } else {
            connectionFailed(mConnectedState);
        }
    }

    // 8分钟发聊天
    private void rongIMSendGroupMessage(FaceMessage rongFaceMessage, long groupId, final PushContent pushContent) {
        // Sends a CHATROOM message keyed by groupId. The room chat event is posted on success and
        // on error alike, so listeners receive the sender's own message whatever the outcome, and
        // no delivery state is recorded.
        if (isAuthenticated() && mRongIMClient != null) {
            LogUtil.logDebug(TAG, "sendMessage onStart....");
            mRongIMClient.sendMessage(RongIMClient.ConversationType.CHATROOM, String.valueOf(groupId), rongFaceMessage, new RongIMClient.SendMessageCallback() {
                @Override
                public void onSuccess(int i) {
                    LogUtil.logDebug(TAG, "sendMessage onSuccess..arg0.." + i);
                    if (pushContent instanceof RoomChatEightMinPushContent) {
                        EventBus.getDefault().post(new EventBusMsgEightMinRoomChat((RoomChatEightMinPushContent) pushContent));
                    }
                }

                @Override
                public void onError(int i, ErrorCode errorCode) {
                    LogUtil.logDebug(TAG, "sendMessage onError..arg1.." + errorCode);
                    if (pushContent instanceof RoomChatEightMinPushContent) {
                        EventBus.getDefault().post(new EventBusMsgEightMinRoomChat((RoomChatEightMinPushContent) pushContent));
                    }
                }

                @Override
                public void onProgress(int i, int i2) {

                }
            });
        } else {
            connectionFailed(mConnectedState);
        }
    }


    public void joinChatRoom(String chatRoomId, int joinCount) {
        // joinCount is passed to the SDK unchanged, and results are only logged. When not
        // connected, connectionFailed gets DISCONNECTED_WITHOUT_WARNING, which cuts the retry
        // delay to 1 second and starts reconnecting if the network is up.
        if (isAuthenticated() && mRongIMClient != null) {
            LogUtil.logDebug(TAG, "joinChatRoom onStart....");
            mRongIMClient.joinChatRoom(chatRoomId, joinCount, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    LogUtil.logDebug(TAG, "joinChatRoom onSuccess....");
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    LogUtil.logDebug(TAG, "joinChatRoom onError....");
                    LogUtil.logDebug(TAG, "joinChatRoom ErrorCode...." + errorCode);
                }
            });
        } else {
            connectionFailed(ConnectState.DISCONNECTED_WITHOUT_WARNING);
        }
    }

    public void quitChatRoom(String chatRoomId) {
        // Same guard and fallback as joinChatRoom. The quit itself is not repeated after a
        // reconnect.
        if (isAuthenticated() && mRongIMClient != null) {
            LogUtil.logDebug(TAG, "quitChatRoom onStart....");
            mRongIMClient.quitChatRoom(chatRoomId, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    LogUtil.logDebug(TAG, "quitChatRoom onSuccess....");
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    LogUtil.logDebug(TAG, "quitChatRoom ErrorCode...." + errorCode);
                }
            });
        } else {
            connectionFailed(ConnectState.DISCONNECTED_WITHOUT_WARNING);
        }
    }


    public void logout() {
        // connectionFailed(LOGOUT) takes its disconnect branch for any existing client. The token
        // is then cleared from memory and from preferences, so the next login must fetch a new
        // one. mRongIMClient is kept, but the LOGOUT state keeps isAuthenticated false.
        connectionFailed(ConnectState.LOGOUT);
        mRCloudToken = null;
        removeRongCloudToken();
    }

    public boolean isAuthenticated() {
        // Both conditions are needed. The client is assigned when a connect starts, while
        // CONNECTED is set only by onConnected, connectionScuessed or the status listener.
        LogUtil.logDebug(TAG, "mRongIMClient=" + mRongIMClient);
        return mRongIMClient != null && mConnectedState == ConnectState.CONNECTED;
    }


    public void postConnectionFailed(final ConnectState error) {
        // Runs the failure handling on the Handler's thread; the connect error callback uses this.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionFailed(error);
            }
        });
    }

    /**
     * Retry delay in seconds for LOGIN_FAILED. DISCONNECTED_WITHOUT_WARNING sets it to 1, and only
     * connectionScuessed sets it back to RECONNECT_AFTER (5). Example: a
     * DISCONNECTED_WITHOUT_WARNING followed by a LOGIN_FAILED waits 1 * 1000 = 1000 ms, not 5000
     * ms.
     */
    private int mReconnectTimeout = 5;
    private static final int RECONNECT_AFTER = 5;

    void connectionFailed(ConnectState error) {
        LogUtil.logDebug(TAG, "connectionFailed: " + error);
        // The error becomes the new state first. A retry needs mAction to differ from the logout
        // action and the error to differ from LOGOUT. With network type 0 nothing is scheduled,
        // and the state stays at the error until something else changes it.
        mConnectedState = error;
        if (!TextUtils.equals(mAction, "com.wee.action.LOGOUT") && error != ConnectState.LOGOUT) {
            if (error == ConnectState.DISCONNECTED_WITHOUT_WARNING) {
                mReconnectTimeout = 1;
            }
            if (DeviceInfo.getNetworkType2(mContext) != 0) {
                LogUtil.logError(TAG, "connectionFailed, "+" 自动重连。。。");
                if (error == ConnectState.LOGIN_FAILED) {
                    // The connect failed, so the SDK has no connection to restore: its client is
                    // dropped and a new connect follows after mReconnectTimeout seconds.
                    mRongIMClient = null;
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reconnecting();
                        }
                    }, mReconnectTimeout * 1000L);
                } else {
                    // For every other error reconnecting runs at once. While a client is still
                    // set, connectRcloud does nothing, so no new connect starts from here.
                    reconnecting();
                }
            }
        } else if (mRongIMClient != null) {//注销
            // Logout branch: disconnects only when a client exists; logout, not this method,
            // clears the token.
            mRongIMClient.disconnect();
        }
    }

    private void reconnecting() {
        // Connects with the cached token, or fetches one first; the fetch callback connects when
        // it succeeds.
        if (TextUtils.isEmpty(mRCloudToken)) {
            LogUtil.logDebug(TAG, "connectRcloud... mRCloudToken=null");
            getRcloudToken();
        } else {
            LogUtil.logDebug(TAG, "connectRcloud... mRCloudToke is not null");
            connectRcloud(mRCloudToken);
        }
    }

    private void postConnectionScuessed() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionScuessed();
            }
        });
    }

    void connectionScuessed() {
        // Runs on the Handler's thread after a successful connect and restores the 5-second retry
        // delay.
        mConnectedState = ConnectState.CONNECTED;
        mReconnectTimeout = RECONNECT_AFTER;
        LogUtil.logDebug(TAG, "connectedState=" + mConnectedState);
        // Only in the process whose name equals the package string does it call connectRcloud
        // again, or fetch a token first. connectRcloud returns at once when mRongIMClient is
        // already set.
        if (CommonUtils.getCurrentProcessName(mContext).equals("cn.lanrabex.social")) {
            if (TextUtils.isEmpty(mRCloudToken)) {
                getRcloudToken();
            } else {
                LogUtil.logDebug(TAG, "connectRcloud gogogo...");
                connectRcloud(mRCloudToken);
            }
        }
    }

    private void postConnecting() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connecting();
            }
        });
    }

    void connecting() {
        mConnectedState = ConnectState.CONNECTING;
        LogUtil.logDebug(TAG, "connectedState=" + mConnectedState);
    }

    private String getRongcloudToken() {
        // Null when nothing is stored, which lets getRcloudToken consider a server fetch.
        return mSharedPreferences.getString(Constants.keyRongCloudToken, null);
    }

    void saveRongCloudToken(String rongCloudToken) {
        // apply writes to disk asynchronously; the connect uses the in-memory mRCloudToken, so it
        // does not wait for that write.
        mSharedPreferences.edit().putString(Constants.keyRongCloudToken, rongCloudToken).apply();
    }

    private void removeRongCloudToken() {
        mSharedPreferences.edit().remove(Constants.keyRongCloudToken).apply();
    }


    /**
     * Entry point for every received FaceMessage. It decodes the outer FaceMessageContent and
     * dispatches first on pushModule, then on pushFunction; modules and functions not listed are
     * ignored.
     */
    void parseFaceMessage(RongIMClient.Message message) {
        String targetId = message.getSenderUserId();
        // The SDK's sent time, not the payload timestamp, becomes the stored time of a chat
        // message.
        long time = message.getSentTime();
        // The sender id must be a decimal value that fits in an int. Integer.valueOf throws
        // NumberFormatException for anything else, including values above Integer.MAX_VALUE.
        long targetUserId = Integer.valueOf(targetId);
        FaceMessage faceMessage = (FaceMessage) message.getContent();
        String contentJson = faceMessage.getContent();
        LogUtil.logDebug(TAG, "parseFaceMessage contentJson=" + contentJson);
        LogUtil.logError(TAG, "Rong cloud Receive Message --- pushContent: " + faceMessage.getPushContent());
        FaceMessageContent faceMessageContent = JSON.parseObject(contentJson, FaceMessageContent.class);
        String pushModule = faceMessageContent.getPushModule();
        String pushFunction = faceMessageContent.getPushFunction();
        // Payload timestamp; the kick check below uses it to ignore kicks older than the host
        // user's own timestamp.
        long timestamp = faceMessageContent.getTimestamp();

        if (TextUtils.equals("chat", pushModule)) {
            if (TextUtils.equals("sendIMContent", pushFunction)) {
                LogUtil.logDebug(TAG, "聊天消息...");
                parseImMessage(targetUserId, time, faceMessageContent);
            } else if (TextUtils.equals("requestCall", pushFunction)) {
                LogUtil.logDebug(TAG, "请求通话...");
                parseRequestCall(faceMessageContent);
            } else if (TextUtils.equals("callStatChange", pushFunction)) {
                LogUtil.logDebug(TAG, "处理通话...");
                parseCallStatChange(faceMessageContent);
            }
        } else if (TextUtils.equals("friend", pushModule)) {
            // newFollow, canceledFollow and defriended update the contact. newFollow is also
            // caught by the separate check below, so it produces both EventBusMsgContactChanged
            // and EventBusMsgNewFollow.
            if (TextUtils.equals("newFollow", pushFunction)
                    || TextUtils.equals("canceledFollow", pushFunction)
                    || TextUtils.equals("defriended", pushFunction)) {
                parseFriendMessage(faceMessageContent);
            } else if (TextUtils.equals("newLike", pushFunction)) {
                parseLikeMessage(faceMessageContent);
            }

            if (TextUtils.equals("newFollow", pushFunction)) {
                LogUtil.logDebug(TAG, "新粉丝...");
                parseFanMessage(faceMessageContent);
            }
        } else if (TextUtils.equals("eightmin", pushModule)) {

            if (TextUtils.equals("unStart", pushFunction)) {
                LogUtil.logDebug(TAG, "活动未开始...");
                parseEightMinUnStart(faceMessageContent);
            } else if (TextUtils.equals("lineuping", pushFunction)) {
                LogUtil.logDebug(TAG, "排队中...");
                praseEightMinLineUping(faceMessageContent);
            } else if (TextUtils.equals("recommentUsers", pushFunction)) {
                LogUtil.logDebug(TAG, "推荐用户...");
                praseEightMinRecommendUsers(faceMessageContent);
            } else if (TextUtils.equals("matching", pushFunction)) {
                LogUtil.logDebug(TAG, "匹配中...");
                praseEightMinMatching(faceMessageContent);
            } else if (TextUtils.equals("matched", pushFunction)) {
                LogUtil.logDebug(TAG, "匹配成功...");
                praseEightMinMatched(faceMessageContent);
            } else if (TextUtils.equals("robResult", pushFunction)) {
                LogUtil.logDebug(TAG, "抢人结果...");
                praseEightMinRobResult(faceMessageContent);
            } else if (TextUtils.equals("paired", pushFunction)) {
                LogUtil.logDebug(TAG, "配对成功...");
            } else if (TextUtils.equals("exitRoom", pushFunction)) {
                LogUtil.logDebug(TAG, "退出房间...");
                praseEightMinExitRoom(faceMessageContent);
            } else if (TextUtils.equals("roomKickOut", pushFunction)) {
                LogUtil.logDebug(TAG, "踢出房间...");
                praseEightMinRoomKickOut(faceMessageContent);
            } else if (TextUtils.equals("roomChat", pushFunction)) {
                LogUtil.logDebug(TAG, "聊天大厅聊天内容...");
                praseEightMinRoomChat(faceMessageContent);
            } else if (TextUtils.equals("actEnd", pushFunction)) {
                LogUtil.logDebug(TAG, "活动结束...");
                praseEightMinEnd(faceMessageContent);
            }
        } else if (TextUtils.equals("system", pushModule)) {
            if (TextUtils.equals("kick", pushFunction)) {
                // A kick counts only when it is at least as new as the host user's timestamp.
                // Example: a kick stamped 1000 against a host stamp of 1200 is ignored, while a
                // kick stamped 1200 or later posts EventBusMsgSystemKick.
                if (timestamp >= AccountManager.getInstance(mContext).getHostUser().getTimestamp()) {
                    LogUtil.logDebug(TAG, "强制退出登录...");
                    parseSystemKick(faceMessageContent);
                }
            }
        }
    }

    private void parseSystemKick(FaceMessageContent faceMessageContent) {
        // The content is a JSON object, and its reason field is the only part forwarded; a missing
        // field gives a null reason.
        JSONObject jsonObject = JSONObject.parseObject(faceMessageContent.getContent());
        String reason = jsonObject.getString("reason");
        SystemKickContent systemKickContent = new SystemKickContent();
        systemKickContent.setReason(reason);
        LogUtil.logDebug(TAG, "systemKickContent.getReason() == " + systemKickContent.getReason());
        EventBus.getDefault().post(new EventBusMsgSystemKick(systemKickContent));
    }

    private void parseRequestCall(FaceMessageContent faceMessageContent) {
        // One payload yields two events: the full call request, and a face-time event that carries
        // only the requesting user's id.
        String content = faceMessageContent.getContent();
        RequestCallPushContent requestCallPushContent = JSON.parseObject(content, RequestCallPushContent.class);
        EventBus.getDefault().post(new EventBusMsgRequestCall(requestCallPushContent));
        EventBus.getDefault().post(new EventBusMsgFaceTime(requestCallPushContent.getRequestUserId()));
    }

    private void parseCallStatChange(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        // Parses the inner content into CallStatChangePushContent and posts it unchanged.
        CallStatChangePushContent callStatChangePushContent = JSON.parseObject(content, CallStatChangePushContent.class);
        EventBus.getDefault().post(new EventBusMsgCallStatChange(callStatChangePushContent));
    }

    // 八分钟活动未开始
    private void parseEightMinUnStart(FaceMessageContent faceMessageContent) {
        // The eight-minute handlers share one shape: parse the inner content JSON into the
        // matching type and post it wrapped in its event. None of them keeps any local state.
        String content = faceMessageContent.getContent();
        UnstartEightMinPushContent unstartEightMinPushContent = JSON.parseObject(content, UnstartEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinUnstart(unstartEightMinPushContent));
    }

    // 排队
    private void praseEightMinLineUping(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        LineupingEightMinPushContent lineupingEightMinPushContent = JSON.parseObject(content, LineupingEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinLineUping(lineupingEightMinPushContent));
    }

    // 推荐用户
    private void praseEightMinRecommendUsers(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
    }

    // 匹配中
    private void praseEightMinMatching(FaceMessageContent faceMessageContent) {
        // Matching carries no payload: the content is ignored and an empty event is posted.
        EventBus.getDefault().post(new EventBusMsgEightMinMatching());
    }

    // 匹配成功
    private void praseEightMinMatched(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        MatchedEightMinPushContent matchedEightMinPushContent = JSON.parseObject(content, MatchedEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinMatched(matchedEightMinPushContent));
    }

    // 抢人结果
    private void praseEightMinRobResult(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        RobResultEightMinPushContent robResultEightMinPushContent = JSON.parseObject(content, RobResultEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinRobResult(robResultEightMinPushContent));
    }

    // 退出房间
    private void praseEightMinExitRoom(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        ExitRoomEightMinPushContent exitRoomEightMinPushContent = JSON.parseObject(content, ExitRoomEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinExitRoom(exitRoomEightMinPushContent));
    }

    // 踢出房间
    private void praseEightMinRoomKickOut(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        RoomKickOutEightMinPushContent roomKickOutEightMinPushContent = JSON.parseObject(content, RoomKickOutEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinRoomKickOut(roomKickOutEightMinPushContent));
    }

    private void praseEightMinRoomChat(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        // Incoming room chat uses the same event as the sender's own message posted by
        // rongIMSendGroupMessage, so one listener serves both.
        RoomChatEightMinPushContent roomChatEightMinPushContent = JSON.parseObject(content, RoomChatEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinRoomChat(roomChatEightMinPushContent));
    }

    // 活动结束
    private void praseEightMinEnd(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        EndEightMinPushContent endEightMinPushContent = JSON.parseObject(content, EndEightMinPushContent.class);
        EventBus.getDefault().post(new EventBusMsgEightMinEnd(endEightMinPushContent));
    }

    /*
     * 收到Like
     */
    private void parseLikeMessage(FaceMessageContent faceMessageContent) {
        // Stores the liker for the host user with database state 0 and the payload timestamp as
        // the like time, then posts it. A payload without userInfo is ignored.
        String content = faceMessageContent.getContent();
        UserInfoWrapper userInfoWrapper = JSON.parseObject(content, UserInfoWrapper.class);
        if (userInfoWrapper.getUserInfo() != null) {
            UserInfo userInfo = userInfoWrapper.getUserInfo();
            userInfo.setHostUserId(AccountManager.getInstance(mContext).getHostUserId());
            userInfo.setDatabaseState(0);
            userInfo.setLikeTime(faceMessageContent.getTimestamp());
            LikeDatabaseHelper.getHelper(mContext).insertLike(userInfo);
            EventBus.getDefault().post(new EventBusMsgNewLike(userInfo));
        }
    }

    /*
     * 收到Fan
     */
    private void parseFanMessage(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        UserInfoWrapper userInfoWrapper = JSON.parseObject(content, UserInfoWrapper.class);
        if (userInfoWrapper.getUserInfo() != null) {
            // Saves the follower through AccountManager with flag 1 and posts it; without userInfo
            // nothing happens.
            UserInfo userInfo = userInfoWrapper.getUserInfo();
            AccountManager.getInstance(mContext).saveUserInfo(userInfo, 1);
            EventBus.getDefault().post(new EventBusMsgNewFollow(userInfo));
        }
    }

    /*
     * 收到Friend
     */
    private void parseFriendMessage(FaceMessageContent faceMessageContent) {
        String content = faceMessageContent.getContent();
        UserInfoWrapper userInfoWrapper = JSON.parseObject(content, UserInfoWrapper.class);
        if (userInfoWrapper.getUserInfo() != null) {
            UserInfo userInfo = userInfoWrapper.getUserInfo();
            // Relation type 0 deletes the friend row before the save; any other type is saved with
            // database state 0. Both paths then save with flag 1 and post
            // EventBusMsgContactChanged.
            if (userInfo.getUserRelationType() == 0) {
                ContactDatabaseHelper.getHelper(mContext).deleteFriend(userInfo);
            } else {
                userInfo.setDatabaseState(0);
            }
            AccountManager.getInstance(mContext).saveUserInfo(userInfo, 1);
            EventBus.getDefault().post(new EventBusMsgContactChanged(userInfo));
        }
    }

    private void parseImMessage(long targetUserId, long time, FaceMessageContent faceMessageContent) {

        FaceIMConversation faceIMConversation;
        // Stores one incoming chat message and refreshes its conversation.
        long hostId = AccountManager.getInstance(mContext).getHostUserId();
        LogUtil.logError(TAG, "Rong cloud Receive Message --- targetUserId: " + targetUserId);

        SendIMPushContent sendIMPushContent = JSON.parseObject(faceMessageContent.getContent(), SendIMPushContent.class);
        faceIMConversation = getFaceConversation(targetUserId);

        // A message with no content, no video URL and no thumbnail URL is dropped with no row and
        // no event, although the conversation was already found or created above.
        if (sendIMPushContent.getVideoThumUrl() != null || sendIMPushContent.getVideo_url() != null || sendIMPushContent.getContent() != null) {
            LogUtil.logError(TAG, "Rong cloud Receive Message --- HostUserId: " + hostId);
            // Received messages are stored under the host user with direction 0 and delivery state
            // 0, linked to the sender's conversation.
            sendIMPushContent.setHostUserId(hostId);
            sendIMPushContent.setTargetUserId(targetUserId);
            sendIMPushContent.setTime(time);
            sendIMPushContent.setDirection(0);
            sendIMPushContent.setDeliveryState(0);
            sendIMPushContent.setConversation(faceIMConversation);
            FaceMessageDatabaseHelper.getHelper(mContext).insertSendIMPushContent(sendIMPushContent);
            faceIMConversation.setLastChatContent(sendIMPushContent);

            int noticeNum = 0;
            // When GDApplication.sessionStartTime equals the sender's id the unread count is set
            // to 0; otherwise it is read from the database. Example: sender 42 with
            // sessionStartTime 42 gives 0.
            if (GDApplication.sessionStartTime != targetUserId)
                noticeNum = FaceMessageDatabaseHelper.getHelper(mContext).querySizeNewSendIMPushContents(hostId, targetUserId);
            faceIMConversation.setNewMsgCount(noticeNum);

            LogUtil.logError(TAG, "未读消息=" + noticeNum + ", targetUserId = " + targetUserId);
            FaceMessageDatabaseHelper.getHelper(mContext).updateConversation(faceIMConversation);

            // Both events are posted after the message insert and the conversation update.
            EventBus.getDefault().post(new EventBusMsgImSendOrRev(sendIMPushContent));
            EventBus.getDefault().post(new EventBusMsgImConversation(faceIMConversation));
        }

    }

    private FaceIMConversation getFaceConversation(long targetUserId) {
        FaceIMConversation faceIMConversation;
        long hostId = AccountManager.getInstance(mContext).getHostUserId();
        // Find or create: an existing conversation is read back; otherwise a new one holding only
        // the host and target ids is inserted first. Callers get an object either way.
        boolean isExist = FaceMessageDatabaseHelper.getHelper(mContext).isConversationExist(hostId, targetUserId);
        if (isExist) {
            faceIMConversation = FaceMessageDatabaseHelper.getHelper(mContext).queryConversation(hostId, targetUserId);
        } else {
            faceIMConversation = new FaceIMConversation();
            faceIMConversation.setHostUserId(hostId);
            faceIMConversation.setTargetUserId(targetUserId);
            FaceMessageDatabaseHelper.getHelper(mContext).insertConversation(faceIMConversation);
        }

        return faceIMConversation;
    }


    int updateSendIMPushContent(SendIMPushContent sendIMPushContent, int deliveryState) {
        // Used by the send callbacks, with delivery state 1 on success and 3 on error. Returns the
        // database helper's result unchanged.
        sendIMPushContent.setDeliveryState(deliveryState);
        return FaceMessageDatabaseHelper.getHelper(mContext).updateSendIMPushContent(sendIMPushContent);
    }


    /**
     *获取资源文件目录
     *
     * @return 资源文件目录
     */
    private final File getResourceDir(Context context) {
        File result = null;
        // Uses external storage/Android/data/<package> when external storage is mounted, otherwise
        // the app's internal files dir, and appends RongCloud.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File extDir = Environment.getExternalStorageDirectory();
            result = new File(extDir, "Android/data/" + context.getPackageName());
        } else {
            result = context.getFilesDir();
        }
        File dir = new File(result, "RongCloud");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Also records the path in mResourceDir each time it is called.
        mResourceDir = dir.getPath();
        return dir;
    }

}
