/*
 * Reacts to connectivity broadcasts by recording the network type and connect state in
 * CoreContext.settings and restarting or dropping the TCP connection. onReceive only schedules
 * networkRunnable on a Handler, so a burst of broadcasts collapses into one check. When a user is
 * logged in and not paused, an available network leads to a fresh start or to a
 * disconnect-then-start against the server address. An unavailable network leads to a disconnect.
 */
package com.obvalin.teatalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.dalnetix.client.AllStarClient;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.SDKApp;

/**
 * @category 网络状态的切换：网络切换或恢复时，记录当前网络类型与连接状态，需要时重新建立TCP连接；
 *           网络不可用时断开连接。
 */

public class NetWorkChangeReceiver extends BroadcastReceiver {
	public static final String TAG = NetWorkChangeReceiver.class
			.getSimpleName();
	Context mContext;
	private Handler mHandler;

	/**
	 * Runs on the Handler's thread 1500 ms after the last broadcast and reads connectivity from
	 * ConnectivityManager rather than from the intent, so the delay lets it see the latest state.
	 */
	public Runnable networkRunnable = new Runnable() {
		@Override
		public void run() {
			boolean hasNetwork = true;
			if (CoreContext.getInstance() == null) {
				if (mContext != null) {
					Trace.T("NetWorkChangeReceiver active app");
					SDKApp.app().initialize_core_service(
							mContext.getApplicationContext());
				}
			}
			// success means a user is logged in; with paused it gates every connection action
			// below, while the network type is recorded regardless.
			boolean success = CoreContext.getInstance().activeUser != null;
			boolean paused = CoreContext.settings.isPaused();
			try {
				ConnectivityManager manager = (ConnectivityManager) CoreContext
						.getInstance().getContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				NetworkInfo mobileInfo = manager.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE);
				NetworkInfo.State mobileState = mobileInfo == null ? null
						: mobileInfo.getState();
				NetworkInfo.State wifiState = manager.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				// Wi-Fi takes priority over mobile: type 2 for Wi-Fi, 1 for mobile, and 0 for
				// neither, which also clears hasNetwork.
				if (wifiState == NetworkInfo.State.CONNECTED) {
					Logger.debug("Network",
							"Network state: NetWorkChangeReceiver >> onReceive . type == NETWORK_TYPE_WIFI");
					CoreContext.settings.setNetworkType(
							(byte) 2);
				} else if (mobileState == NetworkInfo.State.CONNECTED) {
					Logger.debug("Network",
							"Network state: NetWorkChangeReceiver >> onReceive . type == NETWORK_TYPE_GPRS");
					CoreContext.settings.setNetworkType(
							(byte) 1);
				} else {
					Logger.debug("Network",
							"Network state: NetWorkChangeReceiver >> onReceive . type == NETWORK_TYPE_NULL");
					CoreContext.settings.setNetworkType(
							(byte) 0);
					hasNetwork = false;
				}
				AllStarClient listener = CoreContext.getInstance().listener;
				if (info != null && info.isAvailable()) {
					if (success) {
						if (!paused) {
							Logger.debug(
									"Network",
									"Network state: NetWorkChangeReceiver >> onReceive . state == NETWORK_STATE_UNCONNECT");
							CoreContext.settings.setConnectState(
									(byte) 0);
							if (listener != null) {
								// needReconnect picks a plain start over a restart. The address is
								// split on ":", so "host:5222" gives host and port 5222. An
								// address without a colon makes strs[1] throw, which the catch
								// turns into connect state -1.
								boolean need = listener.needReconnect();
								if (need) {
									Logger.debug(
											"Network",
											"Network state: NetWorkChangeReceiver >> onReceive . need reconnect");
									String[] strs = CoreContext
											.getInstance()
											.getDataProvider()
											.getServer()
											.getAddress()
											.split(":");
									listener.startTaskDefault(strs[0], Integer
											.valueOf(strs[1]).intValue(),
											CoreContext.getInstance().messageManager);
								} else if (hasNetwork) {
									Logger.error(
											TAG,
											TAG
													+ "netWork type:now:"
													+ CoreContext.settings
															.getNetworkType());
									Logger.debug(
											"Network",
											"Network state: NetWorkChangeReceiver >> onReceive . change network .. disconnect -> connect");
									listener.disconnect(false);
									String[] strs = CoreContext
											.getInstance()
											.getDataProvider()
											.getServer()
											.getAddress()
											.split(":");
									listener.startTaskDefault(strs[0],
											Integer.valueOf(strs[1]),
											CoreContext.getInstance().messageManager);
								}
								// Reached whether or not a start was issued, as long as a listener
								// exists, moving the state from 0 (checking) to 1 (connecting).
								CoreContext.settings.setConnectState(
										(byte) 1);
								Logger.debug(
										"Network",
										"Network state: NetWorkChangeReceiver >> onReceive . state == NETWORK_STATE_CONNECTING");
							}
						}
					}
				} else {
					Logger.debug(
							"Network",
							"Network state: NetWorkChangeReceiver >> onReceive . state == NETWORK_STATE_BAD");
					// With no usable active network the connect state is -1 even when logged out,
					// but the disconnect only happens for a logged-in, unpaused session.
					CoreContext.settings.setConnectState((byte) -1);
					if (success && !paused) {
						listener.disconnect(false);
					}
				}
			} catch (Exception e) {
				// Any failure, including a bad server address, leaves the connect state at -1.
				CoreContext.settings.setConnectState((byte) -1);
				e.printStackTrace();
			}
		}
	};

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		SDKApp.app().initialize_core_service(context.getApplicationContext());
		Trace.T("Network state: NetWorkChangeReceiver >> onReceive . Action == "
				+ intent.getAction());
		// The latest context is kept so the runnable can initialise core services if CoreContext
		// is missing when it runs.
		mContext = context;
		// The Handler binds to the looper of the thread first calling onReceive; the check runs there.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		Handler handler = mHandler;
		Logger.debug(
				"Network",
				"Network state: NetWorkChangeReceiver >> onReceive "
						+ Thread.currentThread().getName() + " "
						+ Thread.currentThread().getId());
		// Removing before posting is the debounce: each new broadcast pushes the check back to
		// 1500 ms after itself.
		handler.removeCallbacks(networkRunnable);
		handler.postDelayed(networkRunnable, 1500);
	}

}
