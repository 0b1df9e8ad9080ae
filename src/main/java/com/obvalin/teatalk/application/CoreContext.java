/*
 * Holds the single core object for the service process. create() builds it once, and init() posts
 * InitRunnable to the work handler, so locale setup and initActiveUser() run on that thread and
 * not the caller's. initActiveUser() loads the logged-in user and, only when one exists, builds
 * the notifiers, starts LogonWorker and then initCoreServices(), which starts the TaskDispatcher
 * and re-queues every saved task. logout() pauses and empties that dispatcher, cancels the
 * notification and alarm, stops the listener and clears the user. Other code reads the public
 * manager fields directly, so they stay null until a user is found.
 */
package com.obvalin.teatalk.application;

import android.content.Context;

import com.dalnetix.client.AllStarClient;
import com.android.api.core.BaseCore;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.audiovideo.ManagerHolder;
import com.obvalin.teatalk.audiovideo.MessageNotifier;
import com.obvalin.teatalk.notify.social.ContactNotifier;
import com.obvalin.teatalk.notify.social.ContentNotifier;
import com.obvalin.teatalk.database.dao.TaskDao;
import com.obvalin.teatalk.database.dao.UserDao;
import com.obvalin.teatalk.messaging.ContactObserver;
import com.obvalin.teatalk.sync.LogonWorker;
import com.obvalin.teatalk.model.ActiveUser;
import com.obvalin.teatalk.model.NetworkMonitor;
import com.obvalin.teatalk.receiver.FinAlarmReceiver;
import com.obvalin.teatalk.tasks.TaskDispatcher;
import com.obvalin.teatalk.tasks.TaskInfo;
import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;
import com.obvalin.teatalkavsdk.service.guagua.TransactionDispatcher;

import java.util.List;

/**
 * 定位 :数据存取,初始化线程,操作等
 * 
 */
public class CoreContext extends BaseCore {

    private static final String TAG = CoreContext.class.getSimpleName();

    /**
     * Set only by create(); getInstance() returns null before the first create() call.
     */
    private static CoreContext instance;

    public ActiveUser activeUser; // 引用登录用户数据

    private ManagerHolder holder;

    /**
     * A single object, posted by init() to the work handler.
     */
    private Runnable initTask = new InitRunnable(this);

    public ContentNotifier chatManager;
    public ContactNotifier groupManager;
    public MessageNotifier contactManager;

    public LogonWorker messageManager;
    public TaskDispatcher networkManager; // 传输任务处理

    /**
     * Static, so it exists before create() and is shared by every instance; initCoreServices()
     * reads its Wi-Fi state to decide whether the dispatcher starts paused.
     */
    public static NetworkMonitor settings = new NetworkMonitor();
    public AllStarClient listener;
    /**
     * The only manager built in the constructor, so it exists even when no user has logged in.
     */
    public TransactionDispatcher manager;
    public ContactObserver dataManager;

    public CoreContext(Context context) {
        super(context);
        manager = new TransactionDispatcher();
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, keep the
     * existing one.
     */
    public static void create(Context context) {
        if (instance == null)
            instance = new CoreContext(context);
    }

    /**
     * 获取实例
     * 
     * @return
     */
    public static CoreContext getInstance() {
        return instance;
    }

    /**
     * 初始化
     */

    @Override
    public void init() {
        Logger.debug("INIT", "INIT CORE");
        // init() always assigns a new holder, replacing any holder that getDataProvider() created
        // lazily before this call.
        holder = new ManagerHolder(context);

        // The rest of setup runs on the work handler thread, so the fields filled by
        // initActiveUser() may still be null right after init() returns.
        workHandler.post(initTask);

    }

    /**
     * 启动任务调度并加入已保存的任务
     */
    private void initCoreServices() {
        // The dispatcher starts paused when not on Wi-Fi: on mobile data isWifi() is false, so
        // setPaused(true) holds the queue until it is unpaused.
        networkManager = new TaskDispatcher(getBroadcast());
        networkManager.setPaused(!settings.isWifi());// 根据Wifi更新
        networkManager.start();

        // Restores tasks saved in the database; each one is passed to enqueue in stored order with
        // the flag false.
        List<TaskInfo> tasks = TaskDao.getAllTasks(getInstance().getContext().getContentResolver());
        for (int i = 0; i < tasks.size(); i++) {
            TaskInfo task = tasks.get(i);
            Logger.debug("InitTask", "i = " + i + "   " + task.taskId);
            networkManager.enqueue(task, false);
        }
    }

    /**
     * 登出释放资源
     */
    public void logout() {
    	Trace.T();
        // The queue is paused and cleared first, and the dispatcher itself is stopped only at the
        // end, after the other teardown steps.
        getInstance().networkManager.setPaused(true);
        getInstance().networkManager.clearQueue();
        getInstance().contactManager.cancelNotification();
        FinAlarmReceiver.cancelAlarm(getContext());

        // The listener is stopped and then dropped, so a later setListener() finds null and does
        // not call stopTask on it a second time.
        if (listener != null) {
            listener.stopTask(false);
            listener = null;
        }
        if (activeUser != null) {
            Logger.debug("CoreContext", "CoreContext >> logout >> getActiveUser " + activeUser);
            activeUser = null;
        }

        networkManager.stop();
    }

    /**
     * 初始化登陆用户状态
     */
    public ActiveUser initActiveUser() {
    	Trace.T();
        // Reads the login user from the content provider; a null result leaves every manager field
        // unset and the dispatcher unstarted.
        activeUser = UserDao.getLoginUser(getContext().getContentResolver());// 获取登陆用户实例
        if (activeUser != null) {
        	Trace.T("active user exist");

            // The per-user database helper and the client store are set up before any manager is
            // built.
            DBUserProvider.initDBUserHelper(context, activeUser.userId);
            getDataProvider().initStore(getContext()); // 初始化 clientStore

            dataManager = new ContactObserver();
            contactManager = new MessageNotifier();
            groupManager = new ContactNotifier();
            chatManager = new ContentNotifier();

            // LogonWorker.init() runs before initCoreServices(), so it is set up before saved
            // tasks are re-queued.
            messageManager = new LogonWorker();
            messageManager.init();
            initCoreServices();// 初始化 核心处理块

        } else {
        	Trace.T("active user not exist");
            Logger.debug("CoreContext", "CoreContext >> initActiveUser >> null");
        }

        Logger.debug("CoreContext", "CoreContext >> initActiveUser >> INIT CORE end" + (activeUser == null ? " no active user" : activeUser.toString()));
        return activeUser;
    }

    public void setListener(AllStarClient listener) {
        // An existing listener is stopped with stopTask(false) before the new one replaces it.
        if (this.listener != null)
            this.listener.stopTask(false);
        this.listener = listener;
        getInstance();
    }

    // 重置
    public void reset() {

    }

    // 释放
    public void release() {

    }

    /**
     * 获取一个数据持有类 根据具体业务处理
     */
    public ManagerHolder getDataProvider() {
        // Creates the holder on first use when init() has not built one yet.
        if (holder == null) {
            holder = new ManagerHolder(context);
        }
        return holder;
    }
}
