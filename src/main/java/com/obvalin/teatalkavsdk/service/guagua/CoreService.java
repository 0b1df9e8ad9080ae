/*
 * Android service that initializes the SDK core and its context in onCreate, and returns the
 * context's manager binder to every client that binds. Static sendToMain helpers forward an
 * action, type and bundle through that manager, but only while its binder is alive. The service
 * asks to be restarted after being killed, and it ends its whole process when destroyed.
 */
package com.obvalin.teatalkavsdk.service.guagua;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.Const;
import com.obvalin.teatalkavsdk.SDKApp;

public class CoreService extends Service {
	/**
	 * One shared bundle instance is passed on every sendToMain call that has no extras of its own.
	 */
	private static final Bundle emptyBundle = new Bundle();

	@Override
	public void onCreate() {
		super.onCreate();

		// 在下面的service中做一些初始化工作
		Trace.T();

		SDKApp.app().initialize_core_service(getApplicationContext());
		CoreContext.getInstance().init();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return CoreContext.getInstance().manager;
	}

	public static void sendToMain(String action, int type, Bundle bundle) {
		// When the manager is missing or its binder is dead, the event is dropped without any
		// error.
		if (CoreContext.getInstance().manager != null
				&& CoreContext.getInstance().manager.isBinderAlive()) {
			CoreContext.getInstance().manager
					.forwardToMain(action, type, bundle);
		}
	}

	public static boolean isBinderAlive() {
		return (CoreContext.getInstance().manager != null && CoreContext
				.getInstance().manager.isBinderAlive());
	}

	public static void sendToMain(String action, int type) {
		sendToMain(action, type, emptyBundle);
	}

	public static void sendToMain(String action, boolean success) {
		int type = Const.NOTIFY_TYPE.getResultType(success);
		sendToMain(action, type, emptyBundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
