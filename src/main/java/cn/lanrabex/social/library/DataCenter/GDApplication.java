/*
 * Sets up each process of the application. onCreate looks up the process name. In the main process
 * it initializes XmppServiceImpl and starts XmppService, then the image loader, FileManager,
 * location, ShareSDK, JodaTime, the optional crash handler, FirSdk and video settings in that
 * order, printing how long each step took. In a process whose name contains :push it only
 * initializes XMPP and starts the service. Location fixes flow from the Baidu client through
 * MyLocationListener into AccountManager's location, the database and, for a logged-in user, the
 * server. The static instance, the current activity and the weakly held low-memory listeners are
 * shared with the rest of the app.
 */
package cn.lanrabex.social.library.DataCenter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.FaceMainDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.service.XmppService;
import cn.lanrabex.social.library.Utils.CrashHandler;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.video.record.utils.VideoRecodUtils;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import im.fir.sdk.FirSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.danlew.android.joda.JodaTimeAndroid;

public class GDApplication extends Application {
    private static GDApplication appContext = null;
    private static GDApplication instance = null;
    private BaseActivity currentActivity;
    public static long sessionStartTime = -1;
    public LocationClient locationClient;
    public MyLocationListener locationListener;
    /**
     * 第一次定位
     */
    boolean isFirstLocation;
    LocationClientOption locationOption;
    private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
    private String coordType = "bd09ll";


    /**
     * Names threads "GreenDroid thread #1", "#2" and so on. AtomicInteger gives each thread a
     * distinct number even when several threads call newThread at once.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCounter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "GreenDroid thread #" + threadCounter.getAndIncrement());
		}
	};

	/**
	 * Weak references let a listener be garbage-collected without unregistering; onLowMemory
	 * prunes entries that have been cleared.
	 */
	private ArrayList<WeakReference<OnLowMemoryListener>> lowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();

	public GDApplication() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance and the location listener, which reads instance, see this
		// object for the rest of startup.
		instance = this;

		// getProcessName can return null. isMainProcess is then false, and the contains call in
		// the second branch throws NullPointerException. The catch prints it, and neither setup
		// path runs in this process.
		String _ProcessName = getProcessName(this, Process.myPid());
        // An exact match is required, so cn.lanrabex.social:push is not treated as the main
        // process and falls to the :push branch.
        boolean isMainProcess = "cn.lanrabex.social".equals(_ProcessName);

        try {

            if (isMainProcess) {

                long timeStart = System.currentTimeMillis();
                System.out.println("application init ==> init MobclickAgent time use=" + (System.currentTimeMillis() - timeStart));

                long timeStartXmppServiceImpl = System.currentTimeMillis();
                // The service intent carries the same action string passed to getInstance, which
                // differs from the action XmppBroadcastReceiver sets when it starts the service.
                XmppServiceImpl.getInstance(instance, "com.wee.action.APPLICATION_ONCREATE").init();
                Intent xmppServiceIntent = new Intent(this, XmppService.class);
                xmppServiceIntent.setAction("com.wee.action.APPLICATION_ONCREATE");
                startService(xmppServiceIntent);
                System.out.println("application init ==> init XmppServiceImpl time use=" + (System.currentTimeMillis() - timeStartXmppServiceImpl));

                long timeStartImageLoder = System.currentTimeMillis();
                initImageLoader();
                System.out.println("application init ==> init ImageLoder time use=" + (System.currentTimeMillis() - timeStartImageLoder));

                long timeStartFileManager = System.currentTimeMillis();
                FileManager.getInstance().init(this);
                System.out.println("application init ==> init FileManager time use=" + (System.currentTimeMillis() - timeStartFileManager));

                long timeStartStartLocation = System.currentTimeMillis();
                startLocation();
                System.out.println("application init ==> init startGetLocation time use=" + (System.currentTimeMillis() - timeStartStartLocation));

                long timeStartShareSDK = System.currentTimeMillis();
                ShareSDK.initSDK(this);
                System.out.println("application init ==> init ShareSDK time use=" + (System.currentTimeMillis() - timeStartShareSDK));

                long timeJodaTimeAndroid = System.currentTimeMillis();
                JodaTimeAndroid.init(this);
                System.out.println("application init ==> init JodaTimeAndroid time use=" + (System.currentTimeMillis() - timeJodaTimeAndroid));

                long timeCrashHandler = System.currentTimeMillis();
                // Skipped by default because Config.enableCrashHandler starts false; the timing
                // line still prints either way.
                if (Config.enableCrashHandler) {
                    CrashHandler crashHandler = CrashHandler.getInstance();
                    crashHandler.init(instance);
                }
                System.out.println("application init ==> init CrashHandler time use=" + (System.currentTimeMillis() - timeCrashHandler));


                long timeFirSdk = System.currentTimeMillis();
                FirSdk.init(this);
                System.out.println("application init ==> init FirSdk time use=" + (System.currentTimeMillis() - timeFirSdk));

                long timeStartVideo = System.currentTimeMillis();
                System.out.println("application init ==> init Video time use=" + (System.currentTimeMillis() - timeStartVideo));


                // Replaces the list with a new empty one, so no listener held before this point is
                // notified afterwards.
                lowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();
                // 初始化视频参数
                VideoRecodUtils.init(this);

            }else if (_ProcessName.contains(":push")) {
                XmppServiceImpl.getInstance(instance, "com.wee.action.APPLICATION_ONCREATE").init();
                Intent xmppServiceIntent = new Intent(this, XmppService.class);
                xmppServiceIntent.setAction("com.wee.action.APPLICATION_ONCREATE");
                startService(xmppServiceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
	}


    /**
     * Scans the running app processes for pid and returns that process's name. Returns null when
     * the system gives no list or no entry has that pid.
     */
    public static String getProcessName(Context cxt, int pid) {
        android.app.ActivityManager am = (android.app.ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (android.app.ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }


    /**
     * Registers the listener before start, then asks for high accuracy in bd09ll coordinates with
     * no address lookup. The scan span is 1000 * 60 * 5 = 300000 ms, i.e. one fix every five
     * minutes. requestLocation asks for a fix immediately instead of waiting for the first
     * interval.
     */
    private void startLocation(){
        isFirstLocation = true;
        locationClient = new LocationClient(this);
        locationListener = new MyLocationListener();
        locationClient.registerLocationListener(locationListener);
        locationOption = new LocationClientOption();
        locationOption.setProdName("Face");
        locationOption.setLocationMode(locationMode);
        locationOption.setCoorType(coordType);
        locationOption.setScanSpan(1000 * 60 * 5);
        locationOption.setIsNeedAddress(false);
        locationClient.setLocOption(locationOption);
        locationClient.start();
        locationClient.requestLocation();
    }


	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener{

		@Override
		public void onReceiveLocation(final BDLocation location) {
            // The first fix switches the client to battery-saving mode; only that first fix uses
            // high accuracy.
            if (isFirstLocation) {
                // 节能模式
                locationOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                locationClient.setLocOption(locationOption);
                isFirstLocation = false;
            }
            // A coordinate within 1e-7 of zero counts as no fix, and because of the or, one such
            // axis is enough: longitude 0 with latitude 39.9 is rejected. Both axes are then
            // stored as Double.MAX_VALUE, and nothing is written to the database or sent to the
            // server.
            if (Math.abs(location.getLongitude())< 1E-7 || Math.abs(location.getLatitude())<1E-7) {
                AccountManager.getInstance(instance).getLocation().setLongitude(Double.MAX_VALUE);
                AccountManager.getInstance(instance).getLocation().setLatitude(Double.MAX_VALUE);
            }else {
                AccountManager.getInstance(instance).getLocation().setLongitude(location.getLongitude());
                AccountManager.getInstance(instance).getLocation().setLatitude(location.getLatitude());
                // The database copy is updated on every valid fix. The server update runs only for
                // a logged-in user, and its callback ignores start, success and failure alike.
                FaceMainDatabaseHelper.getHelper(instance).updateLocation(AccountManager.getInstance(instance).getLocation());
                if (AccountManager.getInstance(instance).isLoggedIn()) {
                    AccountManager.getInstance(GDApplication.this).updateLocation(location.getLongitude(), location.getLatitude(), new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(Object obj) {

                        }

                        @Override
                        public void onFailure(String strMsg, int errorCode) {

                        }
                    });
                }

            }
		}
	}

	/**
	 * get this instance
	 *
	 * @return application
	 */
	public static GDApplication getInstance() {
		return instance;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Uses an index rather than an iterator so that cleared entries can be removed in place;
		// i-- stops the next entry from being skipped. With [a, cleared, c], index 1 is removed, i
		// drops back to 0 and then moves to 1, which is now c.
		for (int i = 0; i < lowMemoryListeners.size(); i++) {
			WeakReference<OnLowMemoryListener> aListener = lowMemoryListeners
					.get(i);
			OnLowMemoryListener aOnLowMemoryListener = aListener.get();
			if (null == aOnLowMemoryListener) {
				lowMemoryListeners.remove(i);
				i--;
				continue;
			} else {
				aOnLowMemoryListener.onLowMemoryReceived();
			}
		}
	}

	/**
	 * Loader threads run at NORM_PRIORITY - 2, which is 3. LIFO serves the newest request first.
	 * Memory keeps one size per image, and disk cache files are named by the MD5 of the image's
	 * key.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Null until setCurrentActivity stores an activity.
	 */
	public BaseActivity getCurrentActivity() {

		return currentActivity;
	}

	public void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Called from onLowMemory for each listener still in lowMemoryListeners. Entries are weak, so
	 * a listener referenced only from that list is dropped once it is collected.
	 */
	public static interface OnLowMemoryListener {
		void onLowMemoryReceived();
	}
}
