/*
 * Chooses the first screen at launch and reports device details to the server at the same time.
 * onCreate first stores the screen size and channel in DeviceInfo. It then starts a thread that
 * waits 400 ms and routes by login state and profile completeness, while startApp sends those
 * DeviceInfo values. The thread reaches the UI thread through handler with codes 1 and 3, except
 * on the incomplete-profile path, which starts the profile screen itself.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.HostUser;

public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only a logged-in user gets the splash layout; for anyone else no content view is set.
		if (AccountManager.getInstance(this).isLoggedIn()) {
			setContentView(R.layout.activity_splash);
		}

		// Both must run before startApp below, which reads the width, height and channel value
		// these store in DeviceInfo.
		initScreenSize();
		initChannel();

		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(400);
					LogUtil.logDebug("SplashActivity", "Thread.start()");

					if (AccountManager.getInstance(SplashActivity.this).isLoggedIn()) {
						HostUser userInfo = AccountManager.getInstance(SplashActivity.this).getHostUser();
						// A getIsInfoFull() of 0 opens the profile screen with from=0 and request
						// code 100 straight from this thread, and the splash finishes without
						// going through handler.
						if (userInfo.getIsInfoFull() == 0) {
							Intent intent = new Intent(SplashActivity.this, UserProfileActivity.class);
							intent.putExtra("from", 0);
							startActivityForResult(intent, 100);
							LogUtil.logDebug("SplashActivity", "SplashActivity finish");
							finish();
						} else
							handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(1);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// This runs at the same time as the delayed routing thread, which alone routes; autoLogin is
		// called only for an account that is already logged in.
		AccountManager.getInstance(this).loginHttp.startApp(
				DeviceInfo.getUserAgentType(this), DeviceInfo.getSdkVersion(), DeviceInfo.generalFlagA, DeviceInfo.generalFlagB,
				DeviceInfo.getDeviceUniqueId(this), DeviceInfo.getDeviceUniqueId(this),
				new IAsyncHttpResultCallback() {

					@Override
					public void onSuccess(Object resultData) {
						LogUtil.logDebug("SplashActivity", "startApp : onSuccess");
						// Login state is read again when the server answers, not reused from
						// onCreate.
						if (AccountManager.getInstance(SplashActivity.this).isLoggedIn()) {
							AccountManager.getInstance(SplashActivity.this).loginHttp
									.loginAuto(DeviceInfo.getDeviceUniqueId(SplashActivity.this), new IAsyncHttpResultCallback() {
										@Override
										public void onStart()
										{
											LogUtil.logDebug("SplashActivity", "loginAnto onStart");
										}

										@Override
										public void onSuccess(Object obj) {
											LogUtil.logDebug("SplashActivity", "loginAnto onSuccess");
										}

										@Override
										public void onFailure(String errorMsg, int errCode) {
										}
									});
						}
					}

					@Override
					public void onStart() {
						LogUtil.logDebug("SplashActivity", "startApp : onStart");
					}

					// Failures are dropped; routing is done by the thread above and does not wait
					// for this call.
					@Override
					public void onFailure(String errorMsg, int errCode) {
					}
				});
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there;
	 * code 1 opens the login video screen, code 3 the homepage, then the splash finishes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = null;
			switch (msg.what) {
				case 1:
					intent = new Intent(SplashActivity.this, LoginVideoPlayingActivity.class);
					break;
				case 3:
					intent = new Intent(SplashActivity.this, HomepageActivity.class);
					break;
			}
			startActivity(intent);
			LogUtil.logDebug("SplashActivity", "SplashActivity finish");
			finish();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}


	/**
	 * Stores the integer UMENG_CHANNEL manifest meta-data through setSdkVersion. If the lookup
	 * throws, for example with no meta-data bundle, the value stays 1; if the bundle lacks the
	 * key, getInt yields 0.
	 */
	private void initChannel()
	{
		int sdkVersion;
		PackageManager pm = this.getPackageManager();
		if (pm != null) {
			sdkVersion = 1;
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				sdkVersion = appInfo.metaData.getInt("UMENG_CHANNEL");
			} catch (Exception localException) {
				localException.printStackTrace();
			}
			DeviceInfo.setSdkVersion(sdkVersion);
		}
	}

	/**
	 * Width goes to generalFlagA and height to generalFlagB, sent as startApp's third and fourth
	 * arguments.
	 */
	private void initScreenSize() {
		WindowManager wm = (WindowManager) getSystemService("window");
		DeviceInfo.generalFlagA = wm.getDefaultDisplay().getWidth();
		DeviceInfo.generalFlagB = wm.getDefaultDisplay().getHeight();
	}
}
