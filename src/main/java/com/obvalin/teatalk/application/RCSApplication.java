/*
 * Application entry point that picks its start-up from the current process name. The main process
 * creates RCSAppContext and calls its init(); the core-service process installs the client logger
 * and creates CoreContext; the crash and other processes only trace. The core that was built is
 * kept in the static context field. initialize_by_sdk and initialize_by_service repeat the main
 * and service branches for a host Application passed in, without checking the process. A map of
 * live activities keyed by simple class name lets finishAllActivity() close them all together.
 */
package com.obvalin.teatalk.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.dalnetix.client.AllStarClient;
import com.android.api.core.BaseCore;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.crash.CrashReporter;
import com.obvalin.teatalk.database.dao.PointRecordDao;
import com.obvalin.teatalk.messaging.TeaLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RCSApplication extends Application {

    private static final String TAG = RCSApplication.class.getSimpleName();

    /**
     * Holds the core built in this process; it stays null in the crash and other processes.
     */
    public static BaseCore context;
    private Context m_external_app;
    /**
     * Keyed by simple class name, so two instances of one Activity class share one slot and only
     * the one added last is kept.
     */
    private Map<String, Activity> mCacheActivities; // Activity的缓存map

    /**
     * Set in onCreate, or to the host app by the initialize_by_* methods.
     */
    private static Application mApplication;

    public static Application getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used for two delay logs: the time taken to read the process name, and the total start-up
        // time.
        long start_time = System.currentTimeMillis();

        mApplication = this;
        mCacheActivities = new LinkedHashMap<String, Activity>();
        String prossname = getCurrentProcessName();

        Logger.debug("RCSApplication", "init RCSApplication getProcessName delay:" + (System.currentTimeMillis() - start_time) + toString());

        Logger.debug(TAG, prossname);
        // The crash handler is installed before the process branch, so it is already in place
        // while any core starts.
        CrashReporter.installHandler(AppConfig.rootDir + ".crash", "1.0.0");
        if (prossname.equals("com.obvalin.teatalk")) {
            Trace.T("PROCESS_MAIN");
            // In the main process RCSAppContext is both created and initialised here.
            RCSAppContext.initialize(this);
            context = RCSAppContext.getInstance();
            context.init();
        } else if (prossname.equals("com.obvalin.teatalk:CMCoreServiceGuaGua")) {// CoreService
            Trace.T("PROCESS_CORE");
            // In the service process CoreContext is created but its init() is not called in this
            // branch.
            AllStarClient.setLogger(new TeaLogger());// 初始化日志

            CoreContext.create(this);
            context = CoreContext.getInstance();
        } else if (prossname.equals("com.obvalin.teatalk:CrashBroswer")) {
            Trace.T("PROCESS_CRASH");
        } else {

            Trace.T("Other process, you need do something at here");

        }

        // A point record is added after the branch in every process, including the crash and other
        // processes.
        PointRecordDao.addPointRecord(getContentResolver(), null, 100L, 100L, 1000L, 1001001000L, 0, 1L);
        Logger.debug("RCSApplication", "init RCSApplication all delay:" + (System.currentTimeMillis() - start_time));
    }

    /**
     * Same steps as the main-process branch of onCreate, for a host Application; it builds a new
     * activity map, so activities cached before are no longer tracked.
     */
    public void initialize_by_sdk(Application app) {
    	Trace.T();
        m_external_app = app;
        mApplication = (Application)m_external_app;
        mCacheActivities = new LinkedHashMap<String, Activity>();

        RCSAppContext.initialize(m_external_app);
        context = RCSAppContext.getInstance();
        context.init();

        PointRecordDao.addPointRecord(m_external_app.getContentResolver(), null, 100L, 100L, 1000L, 1001001000L, 0, 1L);

    }
    
    /**
     * Same steps as the service branch of onCreate, for a host Application: the logger is set and
     * CoreContext is created without calling init(); create() keeps any instance that already
     * exists.
     */
    public void initialize_by_service(Application app) {
    	Trace.T();
        m_external_app = app;
        mApplication = (Application)m_external_app;
        mCacheActivities = new LinkedHashMap<String, Activity>();

    	AllStarClient.setLogger(new TeaLogger());// 初始化日志
    	CoreContext.create(m_external_app);
        context = CoreContext.getInstance();
        PointRecordDao.addPointRecord(m_external_app.getContentResolver(), null, 100L, 100L, 1000L, 1001001000L, 0, 1L);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        getCurrentProcessName().equals("com.obvalin.teatalk");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Scans the running app processes for this pid; returns null when no entry matches.
     */
    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String process = null;
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                process = appProcess.processName;
                break;
            }
        }
        return process;
    }

    /**
     * 添加Activity到缓存map中
     * 
     * @param activity
     */
    public void addActivity(Activity activity) {
        // Does nothing until onCreate or an initialize_by_* call has built the map.
        if (mCacheActivities != null) {
            String activityName = activity.getClass().getSimpleName();
            // Removing before putting moves the key to the end of the LinkedHashMap, since put on
            // an existing key keeps its old insertion position.
            if (mCacheActivities.containsKey(activityName)) {
                mCacheActivities.remove(activityName);
            }
            mCacheActivities.put(activityName, activity);
        }
    }

    /**
     * 将Activity从缓存map中移除
     * 
     * @param activity
     */
    public void removeActivity(Activity activity) {
        if (mCacheActivities != null) {
            String activityName = activity.getClass().getSimpleName();
            if (mCacheActivities.containsKey(activityName)) {
                mCacheActivities.remove(activityName);
            }
        }
    }

    /**
     * 关闭所有的Activity
     */
    public void finishAllActivity() {
        if (mCacheActivities != null && !mCacheActivities.isEmpty()) {
            // The values are copied into a list first because the loop below removes entries from
            // the map, and removing while iterating the map's own entry set would throw
            // ConcurrentModificationException.
            List<Activity> list = new ArrayList<Activity>();
            for (Map.Entry<String, Activity> map : mCacheActivities.entrySet()) {
                list.add(map.getValue());
            }
            Activity activity = null;
            for (Iterator<Activity> it = list.iterator(); it.hasNext();) {
                activity = (Activity) it.next();
                mCacheActivities.remove(activity.getClass().getSimpleName());
                // An activity that is already finishing is removed from the map but is not
                // finished again.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
