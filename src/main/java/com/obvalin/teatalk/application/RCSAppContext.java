/*
 * Holds one process-wide context object that starts or binds the core service and, once that
 * service announces it has started, loads the logged-in account and builds the per-account data
 * managers on a background thread. init() registers for the start broadcast and then starts or
 * binds the service. onReceive then unregisters and calls initData, which runs the locale, region
 * and account setup through a NotifyThread. On finish it sets loadDataFlag, broadcasts that
 * launching finished and uploads small crash files one at a time. Managers are created in
 * initActiveUser when an account exists, and otherwise lazily by their getters.
 */
package com.obvalin.teatalk.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.dalnetix.broker.handler.SessionRequest;
import com.dalnetix.message.Position;
import com.android.api.broadcast.DataBroadcast;
import com.android.api.core.BaseCore;
import com.android.api.core.NotifyThread;
import com.android.api.c.FilePart;
import com.android.api.c.Uploader;
import com.android.api.c.a.a.MultipartUploadListener;
import com.android.api.d.Logger;
import com.android.api.util.system.DeviceUtils;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.database.dao.ActiveRegionDao;
import com.obvalin.teatalk.database.dao.UserDao;
import com.obvalin.teatalk.model.AccountInfo;
import com.obvalin.teatalk.model.ActiveUser;
import com.obvalin.teatalk.model.NetworkMonitor;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.contact.RcsUser;
import com.obvalin.teatalk.audiovideo.AccountListCache;
import com.obvalin.teatalk.audiovideo.ChatMessageManager;
import com.obvalin.teatalk.audiovideo.ContactCache;
import com.obvalin.teatalk.audiovideo.EmoticonDownloadTracker;
import com.obvalin.teatalk.audiovideo.EmoticonManager;
import com.obvalin.teatalk.audiovideo.EmoticonModelCache;
import com.obvalin.teatalk.audiovideo.GroupListManager;
import com.obvalin.teatalk.audiovideo.LocaleManager;
import com.obvalin.teatalk.audiovideo.ManagerHolder;
import com.obvalin.teatalk.audiovideo.MessageHub;
import com.obvalin.teatalk.audiovideo.MessageNotifier;
import com.obvalin.teatalk.audiovideo.NotifyReceiver;
import com.obvalin.teatalk.audiovideo.ProximitySensorController;
import com.obvalin.teatalk.audiovideo.SessionManager;
import com.obvalin.teatalk.audiovideo.StatusCache;
import com.obvalin.teatalk.notify.social.SocialNotifyManager;
import com.obvalin.teatalk.notify.social.SocialTopicCache;
import com.obvalin.teatalk.model.PictureInfo;
import com.obvalin.teatalk.preferences.UserPreferences;
import com.obvalin.teatalk.ui.base.BaseActivity2;
import com.obvalin.teatalkavsdk.service.guagua.CoreServiceConnection;
import com.obvalin.teatalkavsdk.service.guagua.NotifyHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 全局的应用上下文管理类
 *
 */
public class RCSAppContext extends BaseCore implements DataBroadcast.DataBroadcasterListener {

    /**
     * Set once by initialize(); getInstance() returns null until then.
     */
    private static RCSAppContext instance;

    private CoreServiceConnection mAidlManager;
    ManagerHolder mSettingManager;
    private ContactCache mContactManager;
    private GroupListManager mGroupManager;
    private ChatMessageManager mMessageManager;
    private SessionManager mSessionManager;
    private MessageHub mRtmManagerEUT;
    private StatusCache mActiveRegionManager;

    private EmoticonManager mEmoticonPackageManager;
    public ActiveUser mAccount;
    private Contact mSelfContact;
    public static NetworkMonitor mNetworkState = new NetworkMonitor();
    private MessageNotifier.AlertPlayer mInformManager;
    private NotifyReceiver mNotifyManager;
    private BroadcastReceiver receiver;
    private SocialNotifyManager mSocialContactManager;
    private SocialTopicCache mSocialContentManager;

    private EmoticonModelCache mEmoticonRecentManager = null;
    private EmoticonDownloadTracker mEmoticonManager = null;

    private BaseActivity2 mCurrentActivity = null;

    public BaseActivity2 mActivity = null;
    /**
     * Becomes true only in the onFinish callback of initData's background task, after the account
     * and managers were set up.
     */
    public boolean loadDataFlag = false;

    /**
     * Recorded right after the background task is started, not when it finishes.
     */
    public static long starttime;


    /**
     * isInPhoneCall() treats only 1, 2 and 3 as being in a call, so the starting value 4 means not
     * in a call.
     */
    public int mPhoneState = 4;
    private ProximitySensorController mTSensorManager;

    public ArrayList<PictureInfo> piceureInfoList = null;

    private final static int ZERO = 0;// 0

    /**
     * One-shot handoff: stored by setMsgHistoryCount and taken and cleared by
     * getAndClearConversionInfo.
     */
    private List<Position> mConversionInfos;

    private AccountListCache mFavoriteMsgManager;

    /**
     * Creates the sensor controller on the first call only and starts it on every call, reusing
     * the existing instance.
     */
    public void createSenssor() {
        if (null == mTSensorManager) {
            mTSensorManager = new ProximitySensorController();
        }
        if (null != mTSensorManager) {
            mTSensorManager.start();
        }
    }

    /**
     * Does nothing if no controller has been created yet.
     */
    public void releaseSensor() {
        if (null != mTSensorManager) {
            mTSensorManager.stop();
        }
    }

    /**
     * 应用启动初始化
     *
     * @param context context
     */
    public static void initialize(Context context) {
        // Only the first call builds the instance; later calls ignore their context.
        if (instance == null) {
            instance = new RCSAppContext(context);
        }
    }

    public static RCSAppContext getInstance() {
        return instance;
    }

    private RCSAppContext(Context context) {
        // BaseCore keeps the context; the context field used throughout this class comes from
        // there.
        super(context);
    }

    /**
     * 初始化默认的数据
     */
    @Override
    public void init() {
        // The connection must exist before startCoreService or bindCoreService below passes it to
        // bindService.
        mAidlManager = new CoreServiceConnection(new NotifyHandler());
        mNotifyManager = new NotifyReceiver();
        receiver = getBroadcast().getReceiver(this);
        // 注册启动广播
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("NOTIFY_STARTED_CORE_SERVICE");
        // The receiver is registered before the service is started or bound, so the start
        // notification has a listener when it is sent.
        getBroadcast().registerReceiver(receiver, mFilter);
        // 判断核心是否启动服务
        if (!DeviceUtils.isServiceStarted(context, "com.obvalin.teatalk:CMCoreServiceGuaGua")) {
            startCoreService();
        } else {
            bindCoreService();
        }
    }

    public void initData() {
        Trace.T();
        // 初始化用户配置项
        mSettingManager = new ManagerHolder(context);
        // 初始化图片缓存
        initImageCache();
        Logger.debug("INIT", "INIT RCSAppContext initData initImageCache end");
        NotifyThread.Listener listener = new NotifyThread.Listener() {

            @Override
            public void onStart(Object params) {
                // 耗时的数据处理，放在子线程
                Trace.T("INIT RCSAppContext initData doInbackground");
                // The stored language is applied before the account is loaded.
                LocaleManager.getInstance().applyLocale(context.getResources(),
                        mSettingManager.getStore().getLanguageIndex());
                Trace.T("INIT RCSAppContext initData doInbackground 1");
                initPinYinData();
                Trace.T("INIT RCSAppContext initData doInbackground 2");
                // The return value is ignored; initActiveUser sets mAccount and the managers as
                // side effects.
                initActiveUser();
                Trace.T("INIT RCSAppContext initData doInbackground 3");
            }

            @Override
            public void onFinish(Object result) {
                Logger.debug("INIT", "INIT RCSAppContext initData onPostExecute 1");
                loadDataFlag = true;
                // Listeners waiting for launch can check loadDataFlag, which is already true when
                // this broadcast goes out.
                getBroadcast().sendBroadcast(
                        "NOTIFY_LAUNCHER_FINISH", 1048577);
                Logger.debug("INIT", "INIT RCSAppContext initData onPostExecute 2 loadDataFlag====" + loadDataFlag);
                if (mAccount != null) {
                    Logger.debug("INIT", "INIT RCSAppContext initData onPostExecute 3");
                    // Crash upload runs on its own thread so network work stays out of onFinish;
                    // any exception is only printed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                uploadErrorFile();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

        };
        new NotifyThread(listener, 1).start();
        starttime = System.currentTimeMillis();
    }

    /**
     * 异常信息文件上传
     */
    final void uploadErrorFile() {
        // Collects regular files in ROOT_DIR/.crash whose names end in ".crash" and whose size is
        // 1 to 10239 bytes; a 0-byte or a 12000-byte file is skipped. If the directory is missing,
        // listFiles returns null and nothing is uploaded.
        final List<String> list = new ArrayList<String>();
        File errLogFile = new File(AppConfig.ROOT_DIR + ".crash");
        // 创建copycrash目录
        File copyLogFile = new File(AppConfig.ROOT_DIR + ".copycrash");
        if (!copyLogFile.exists())
            copyLogFile.mkdirs();
        File[] files = errLogFile.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // 异常文件上传
                if (file.isFile() && file.getName().endsWith(".crash") && file.length() > ZERO) {
                    // 这个大小暂时写死
                    if (file.length() < 10 * 1024) {
                        list.add(file.getAbsolutePath());
                    }
                }
            }
            // upload() returns at once when the list is empty.
            upload(list);
        }
    }

    /**
     * 上传
     *
     * @param list
     */
    final void upload(final List<String> list) {
        // Sends the files as a chain: only list.get(0) is uploaded, and each callback removes it
        // and calls upload again. Files therefore go one at a time in list order, and the chain
        // stops when the list is empty or the crash URL is empty. The caller's list is consumed.
        if (list.size() > 0 && !TextUtils.isEmpty(RCSAppContext.getInstance().getSettingManager().getStore().getCrashUrl())) {
            Uploader.upload(RCSAppContext.getInstance().getContext(),
                    RCSAppContext.getInstance().getSettingManager().getStore().getCrashUrl(),
                    list.get(0),
                    list.get(0).substring(
                            list.get(0).lastIndexOf("/") + 1),
                    new MultipartUploadListener() {

                        @Override
                        public void onStart(String path) {
                        }

                        @Override
                        public void onConnecting() {
                        }

                        @Override
                        public void onConnected() {
                        }

                        @Override
                        public void onProgress(String mesg) {
                        }

                        @Override
                        public void onError(FilePart filePart) {
                            Logger.info("FileUpload", "上传失败");
                            // A failed file is dropped from this run but stays in .crash, so the
                            // next uploadErrorFile call picks it up again.
                            list.remove(0);
                            upload(list);
                        }

                        @Override
                        public void onSuccess(FilePart filePart, String result) {
                            Logger.info("FileUpload", "上传成功:" + result);
                            list.remove(0);
                            File f = new File(filePart.getFilePath());
                            // Moving the file into .copycrash under its form key takes it out of
                            // .crash, so a later run does not send it again.
                            f.renameTo(new File(AppConfig.ROOT_DIR + ".copycrash/"
                                    + filePart.getFormKey()));
                            upload(list);
                        }
                    });
        }
    }

    private void initImageCache() {

    }

    public AccountListCache getFavoriteMsgMgr() {
        // Created lazily; clearFavoriteMsgMgr drops it so the next call builds a fresh one.
        if (mFavoriteMsgManager == null) {
            mFavoriteMsgManager = new AccountListCache();
        }
        return mFavoriteMsgManager;
    }

    public void clearFavoriteMsgMgr() {
        // Dereferences the field without a null check, so getFavoriteMsgMgr must have run since
        // the last clear.
        mFavoriteMsgManager.clear();
        mFavoriteMsgManager = null;
    }

    /**
     * Refreshes the region table, reads the logged-in user and broadcasts the pre-launch event.
     * Only when a user exists does it send the basic request to the service, load the store, build
     * the self contact once and create the managers. It relies on mSettingManager already being
     * set, as initData does.
     */
    public ActiveUser initActiveUser() {
        try {
            // An IOException from opening the region asset is ignored so account loading still
            // goes ahead.
            clearActiveRegion(false);
        } catch (IOException e) {
        }
        mAccount = UserDao.getLoginUser(getContext().getContentResolver());
        getBroadcast().sendBroadcast("NOTIFY_LAUNCHER_PRE", 1048577);
        if (mAccount != null) {
            mAidlManager.send(SessionRequest.buildBasicRequest());
            mSettingManager.initStore(getContext());

            // The self contact is built only while none exists; a later call keeps the existing
            // one.
            if (mSelfContact == null) {
                mSelfContact = new Contact();
                RcsUser user = new RcsUser();
                user.setUserId(mAccount.userId);
                // The RcsUser name holds the mobile number, while the contact's nickname and
                // phonebook name hold the account name.
                user.setName(mAccount.mobileNum);
                mSelfContact.setUserId(mAccount.userId);
                mSelfContact.setMobileNum(mAccount.mobileNum);
                mSelfContact.setRcsUserNickname(mAccount.name);
                mSelfContact.setPhonebookName(mAccount.name);
                mSelfContact.setActiveStatus(1);
                mSelfContact.setRcsUser(user);

                // refreshActiveUser copies the self-card fields from the alternate store into the
                // RcsUser attached just above.
                if (mSettingManager.getAltStore() != null) {
                    refreshActiveUser();
                }
            }
            // These assignments replace any instances the lazy getters may already have created.
            mContactManager = new ContactCache(getContext());
            mInformManager = MessageNotifier.createAlert(getContext(), mSettingManager
                    .getAltStore());
            // 初始化群组
            mGroupManager = new GroupListManager(getContext().getContentResolver());
            mMessageManager = new ChatMessageManager(getContext().getContentResolver());
            mSessionManager = new SessionManager(getContext().getContentResolver());
            mEmoticonRecentManager = new EmoticonModelCache(context.getContentResolver());
            mEmoticonPackageManager = new EmoticonManager(context.getContentResolver());
            mSocialContactManager = new SocialNotifyManager(context.getContentResolver());
            mSocialContentManager = new SocialTopicCache(context.getContentResolver());
            synchronized (this) {
            }
            mTSensorManager = new ProximitySensorController();
            //开机加载本地表情
            if (mEmoticonManager == null) {
                mEmoticonManager = new EmoticonDownloadTracker();
            }
            mActiveRegionManager = new StatusCache(context.getContentResolver());
        } else {
            // Without an account the managers stay unset here, and their getters create them on
            // demand.
            Logger.debug("INIT", "INIT CORE end--  activeUser == null");
        }
        Logger.debug("INIT", "INIT CORE end--" + (mAccount == null ? " no active user" : mAccount.toString()));
        return mAccount;

    }

    public void clearActiveRegion(boolean isForceClear) throws IOException {
        boolean chanageRegion;
        String oldVer = getSettingManager().getStore().getRegionVersion();
        // Reload happens when forced, when no version is stored, or when the stored version
        // differs from "1.0.5.0609" ignoring case.
        chanageRegion = (isForceClear || TextUtils.isEmpty(oldVer) || !oldVer.equalsIgnoreCase("1.0.5.0609"));
        if (chanageRegion) {
            // AssetManager.open throws IOException when the asset is missing, which propagates to
            // the caller before the version is stored.
            InputStream is = getContext().getAssets().open("android_region.xml");
            if (is != null) {
                try {
                    List<AccountInfo> lst = readRegionXML(is);
                    if (lst != null) {
                        ActiveRegionDao.replaceAll(getContext().getContentResolver(), lst);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached whenever opening the asset did not throw, even if parsing failed, so later calls
        // skip the reload unless forced.
        getSettingManager().getStore().setRegionVersion("1.0.5.0609");
    }

    /**
     * Re-reads the logged-in user and copies the self-card fields from the alternate store.
     * mSelfContact and its RcsUser must already exist when an account and an alternate store are
     * present.
     */
    public void refreshActiveUser() {
        this.mAccount = UserDao.getLoginUser(getContext().getContentResolver());
        if (this.mAccount != null) {
            UserPreferences mSettingsStore = mSettingManager.getAltStore();
            if (mSettingsStore != null) {
                mSelfContact.getRcsUser().setNickname(mSettingsStore.getSelfCardName());
                mSelfContact.getRcsUser().setRemark(mSettingsStore.getSelfCardMood());
                mSelfContact.getRcsUser().setType(mSettingsStore.getSelfCardImpresa());
                mSelfContact.getRcsUser().setStatus(mSettingsStore.getSelfCardGender());
                mSelfContact.getRcsUser().setUpdateTime(mSettingsStore.getSelfCardVersion());
                mSelfContact.getRcsUser().setAvatarId(mSettingsStore.getSelfCardAvatarId());
            }
        }
    }

    /**
     * Walks the document with a pull parser and reads attributes by position, not by name. A
     * "regions" tag's first attribute is parsed as a long modify time. Each "region" tag becomes
     * an AccountInfo from attributes 0 to 4: name, nickname, phone, email and level. A malformed
     * number throws out of the method.
     */
    public List<AccountInfo> readRegionXML(InputStream is) throws Exception {
        List<AccountInfo> lst = new ArrayList<AccountInfo>();
        XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {

                if ("regions".equals(parser.getName())) {
                    final String localeModifyTime = parser.getAttributeValue(0);
                    getInstance().getSettingManager().getStore().setRegionModifyTime(Long.parseLong(localeModifyTime));
                }
                if ("region".equals(parser.getName())) {
                    AccountInfo terminal = new AccountInfo();
                    terminal.setName(parser.getAttributeValue(0));
                    terminal.setNickname(parser.getAttributeValue(1));
                    terminal.setPhone(parser.getAttributeValue(2));
                    terminal.setEmail(parser.getAttributeValue(3));
                    String level = parser.getAttributeValue(4);
                    // An empty or missing level leaves the AccountInfo's default level in place;
                    // "3" would set level 3.
                    if (!TextUtils.isEmpty(level)) {
                        terminal.setLevel(Integer.parseInt(level));
                    }
                    lst.add(terminal);
                }
            }
            eventType = parser.next(); // 指针指向下一个标签。
        }
        // The stream is closed here, after a full parse; the caller does not close it.
        is.close();
        return lst;
    }

    private static final int FILESIZE = 10 * 1024;

    final void initPinYinData() {
    }

    /**
     * Starting as well as binding keeps the service running independently of this binding.
     */
    private void startCoreService() {
        Intent intent = new Intent();
        intent.setClassName(context, "com.obvalin.teatalkavsdk.service.guagua.CoreService");
        context.startService(intent);
        context.bindService(intent, mAidlManager, Context.BIND_AUTO_CREATE);
    }

    private void bindCoreService() {
        Intent intent = new Intent();
        intent.setClassName(context, "com.obvalin.teatalkavsdk.service.guagua.CoreService");
        context.bindService(intent, mAidlManager, Context.BIND_AUTO_CREATE);
    }

    /**
     * Android's unbindService throws IllegalArgumentException if the connection is not currently
     * bound.
     */
    public void unbindCoreService() {
        Intent intent = new Intent();
        intent.setClassName(context, "com.obvalin.teatalkavsdk.service.guagua.CoreService");
        context.unbindService(this.getAidlManager());
        context.stopService(intent);
    }

    public void setMsgHistoryCount(List<Position> pics) {
        // Stores the list reference itself; getAndClearConversionInfo hands it out once.
        this.mConversionInfos = pics;
    }

    public List<Position> getAndClearConversionInfo() {
        // A second call returns null until the list is set again.
        List<Position> temp = this.mConversionInfos;
        this.mConversionInfos = null;
        return temp;
    }

    /**
     * Only clears the account and asks the service to unregister; the managers and the self
     * contact stay as they are.
     */
    public void logoff() {
        mAccount = null;
        this.mAidlManager.sendUnregister();
    }

    public void cleanChatActivity() {
        if (mActivity != null) {
            mActivity.finish();
            mActivity = null;
        }
    }

    @Override
    public void onReceive(String action, int event, Bundle data) {
        Trace.T(action);
        // Unregistering before initData means a repeated start broadcast does not run initData
        // again.
        if (action.equals("NOTIFY_STARTED_CORE_SERVICE")) {
            getBroadcast().unregisterReceiver(receiver);
            initData();
        }
    }

    public boolean isInPhoneCall() {
        return mPhoneState == 1 || mPhoneState == 2 || mPhoneState == 3;
    }

    public void setPhoneCallState(int state) {
        mPhoneState = state;
    }

    public CoreServiceConnection getAidlManager() {
        if (null == mAidlManager) {
            mAidlManager = new CoreServiceConnection(new NotifyHandler());
        }
        return mAidlManager;
    }

    public ManagerHolder getSettingManager() {
        // Unlike initData, which leaves initStore to initActiveUser, the lazy path loads the store
        // immediately.
        if (null == mSettingManager) {
            mSettingManager = new ManagerHolder(context);
            mSettingManager.initStore(getContext());
        }
        return mSettingManager;
    }

    public ContactCache getContactManager() {
        if (null == mContactManager) {
            mContactManager = new ContactCache(getContext());
        }
        return mContactManager;
    }

    public GroupListManager getGroupManager() {
        if (null == mGroupManager) {
            mGroupManager = new GroupListManager(getContext().getContentResolver());
        }
        return mGroupManager;
    }

    public ChatMessageManager getMessageManager() {
        if (null == mMessageManager) {
            mMessageManager = new ChatMessageManager(getContext().getContentResolver());
        }
        return mMessageManager;
    }

    public SessionManager getSessionManager() {
        if (null == mSessionManager) {
            mSessionManager = new SessionManager(getContext().getContentResolver());
        }
        return mSessionManager;
    }

    public MessageHub getRtmManagerEUT() {
        // Read under this instance's monitor, the same lock initActiveUser takes.
        synchronized (RCSAppContext.this) {
            return mRtmManagerEUT;
        }
    }

    public BaseActivity2 getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(BaseActivity2 currentActivity) {
        this.mCurrentActivity = currentActivity;
    }

    public EmoticonManager getEmoticonPackageManager() {
        if (null == mEmoticonPackageManager) {
            mEmoticonPackageManager = new EmoticonManager(context.getContentResolver());
        }
        return mEmoticonPackageManager;
    }

    public MessageNotifier.AlertPlayer getInformManager() {
        if (null == mInformManager) {
            // Goes through getSettingManager(), so it also works before initData has created the
            // settings holder.
            mInformManager = MessageNotifier.createAlert(getContext(), getSettingManager()
                    .getAltStore());
        }
        return mInformManager;
    }

    public Contact getSelfContact() {
        return mSelfContact;
    }

    public void setSelfContact(Contact contact) {
        this.mSelfContact = contact;
    }

    public SocialNotifyManager getSocialContactManager() {
        if (null == mSocialContactManager) {
            mSocialContactManager = new SocialNotifyManager(context.getContentResolver());
        }
        return mSocialContactManager;
    }

    public SocialTopicCache getSocialContentManager() {
        if (null == mSocialContentManager) {
            mSocialContentManager = new SocialTopicCache(context.getContentResolver());
        }
        return mSocialContentManager;
    }

    public EmoticonDownloadTracker getEmoticonManager() {
        if (null == mEmoticonManager) {
            mEmoticonManager = new EmoticonDownloadTracker();
        }
        return mEmoticonManager;
    }

    public EmoticonModelCache getEmoticonRecentManager() {
        if (null == mEmoticonRecentManager) {
            mEmoticonRecentManager = new EmoticonModelCache(context.getContentResolver());
        }
        return mEmoticonRecentManager;
    }

    public NotifyReceiver getNotifyManager() {
        if (null == mNotifyManager) {
            mNotifyManager = new NotifyReceiver();
        }
        return mNotifyManager;
    }

    public StatusCache getActiveRegionManager() {
        if (null == mActiveRegionManager) {
            mActiveRegionManager = new StatusCache(context.getContentResolver());
        }
        return mActiveRegionManager;
    }
}
