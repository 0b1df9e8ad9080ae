/*
 * Keeps the connection alive with an AlarmManager alarm that broadcasts the FIN_ALARM action back
 * to this receiver. Each firing first works out whether the app counts as foreground or
 * background. It then builds a KeepAliveHandler that sends the keep-alive and reports through
 * onKeepAliveOk or onKeepAliveFailed. Success resets the retry counter and schedules the next
 * alarm one minute before the expiry. Failure stops the task and reconnects on a new thread. State
 * lives in static fields, so every instance and the static helpers share the same flags, counters
 * and alarm.
 */
package com.obvalin.teatalk.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnetix.broker.handler.KeepAliveHandler;
import com.android.api.d.Logger;
import com.android.api.util.process.ProcessUtils;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.SDKApp;

/**
 * @category 此类作为系统AlarmManager 的回调处理,负责累最后的现场保护,执行fin包的发送处理
 * 
 */
public class FinAlarmReceiver extends BroadcastReceiver implements
		KeepAliveHandler.KeepAliveListener {
	public static final String TAG = FinAlarmReceiver.class.getSimpleName();
	private static final Intent mIntent = new Intent(
			"com.obvalin.teatalk.FIN_ALARM");
	/**
	 * Both are created lazily from the first Context passed in and reused for every later schedule
	 * or cancel.
	 */
	private static PendingIntent pending;
	private static AlarmManager am;

	/**
	 * 0未知，1前台，2后台
	 */
	public static int mIsForeground = 0;
	/**
	 * Cleared by both foregroundRefresh methods; when true, prepareKeeplive forces mIsForeground
	 * to 2.
	 */
	public static boolean mIsLocked = false;
	public static int retryCount = 0;// 连接次数，成功重置

	/**
	 * 重置重试次数
	 */
	public static void resetRetryCount() {
		retryCount = 0;
	}

	public static int connectCount = 0; // 连接次数
	/** 连接按照间隔时间算法 */
	public static long[] retryExpiresArray = new long[]{ 1000, 1000 };

	/** 逐级延长下次发送fin包时间 */
	public static long getRetryExpire() {
		// Retries index into retryExpiresArray and fall back to 15 minutes past its end. With
		// {1000, 1000}, retryCount 0 and 1 return 1000 ms, and the third and later calls return
		// 900000 ms until resetRetryCount. Each call also advances both counters.
		long expire = 1000 * 60 * 15;// 使用默认值
		if (FinAlarmReceiver.retryCount < FinAlarmReceiver.retryExpiresArray.length
				&& FinAlarmReceiver.retryCount >= 0) {
			expire = FinAlarmReceiver.retryExpiresArray[FinAlarmReceiver.retryCount];
		}
		Logger.debug("Network",
				"Network state: step >> getRetryExpire()  retryCount = "
						+ FinAlarmReceiver.retryCount + " expire = " + expire);
		Logger.error("Network",
				"Network state: step >> getRetryExpire()  connectCount = "
						+ FinAlarmReceiver.connectCount++);
		FinAlarmReceiver.retryCount++;
		return expire;

	}

	public FinAlarmReceiver() {
	}

	/**
	 * 设置过期时间的Fin 定时器启动
	 * 
	 * @param context
	 * @param expire
	 */
	public static void setNextFinAlarm(Context context, long expire) {
		if (pending == null) {
			pending = PendingIntent.getBroadcast(context, 0, mIntent, 0);
		}
		if (am == null) {
			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		// Cancelling first replaces any pending alarm for the same intent, so at most one FIN
		// alarm is outstanding; RTC_WAKEUP fires it even while the device sleeps.
		am.cancel(pending);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expire,
				pending);
		Trace.T("FinAlarmReceiver --- setNextFinAlarm expire = " + expire);
	}

	/**
	 * 切换为前台状态
	 * 
	 * @param context
	 */
	public static void foregroundRefresh(Context context) {
		mIsForeground = 1;
		mIsLocked = false;
	}

	/**
	 * 切换为后台状态
	 * 
	 * @param context
	 */
	public static void backgroundRefresh(Context context) {
		mIsForeground = 2;
	}

	/**
	 * 取消定时器
	 * 
	 * @param context
	 */
	public static void cancelAlarm(Context context) {
		Logger.debug(TAG, "Network state: Alarm >> cancelAlarm ");
		if (am == null) {
			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		// pending stays null until setNextFinAlarm has run, and then no alarm of this receiver
		// exists to cancel.
		if (pending != null) {
			am.cancel(pending);
		}

	}

	/**
	 * 返回是否需要fin包处理
	 * 
	 * @param appstate
	 *            当前应用的状态:1 前台，2 后台
	 * @param islocked
	 *            是否进入锁屏 true 已经锁屏，false 未进入锁屏
	 * @return false 可以不发fin包 true 需要发送fin包
	 */
	public boolean needKeeplive(int appstate, boolean islocked) {
		boolean needFin = true;// 运行在后台或者已锁屏的情况下要进行fin保护，否则不进行
		boolean background = false;
		// Foreground (1) never needs protection. Otherwise the app counts as background when
		// appstate is 2 or the main process is gone, and when locked needFin stays true
		// regardless. Example: appstate 0, unlocked, main process alive gives false.
		if (appstate == 1) {
			needFin = false;
		} else {
			// 主进程不存在时按后台处理
			boolean hasMainProcessAlive = ProcessUtils.isProcessRunning(
					CoreContext.getInstance().getContext(),
					"com.obvalin.teatalk");
			if (!hasMainProcessAlive) {
				Logger.debug(TAG, "~~~FinAlarmReceiver needKeeplive main not exists  mIsForeground="
						+ mIsForeground);
				background = true;
			}
			if (appstate == 2) {
				background = true;
			}
			if (islocked) {
				Logger.debug(TAG,
						"~~~FinAlarmReceiver needKeeplive locked mIsForeground="
								+ mIsForeground);
			} else {
				needFin = background;
			}
			Logger.debug(TAG, "~~~FinAlarmReceiver needKeeplive mIsForeground="
					+ mIsForeground);
		}
		return needFin;
	}

	/**
	 * fin包发送处理
	 */
	public void prepareKeeplive() {
		boolean hasMainProcessAlive = ProcessUtils.isProcessRunning(
				CoreContext.getInstance().getContext(),
				"com.obvalin.teatalk");
		// Both checks only move the state to background (2), never back to foreground; onReceive
		// then sends whatever value results.
		if (!hasMainProcessAlive) {
			mIsForeground = 2;
			Logger.debug(TAG, "~~~FinAlarmReceiver prepareKeeplive main not exists  mIsForeground="
					+ mIsForeground);
		}
		if (mIsLocked) {
			mIsForeground = 2;
			Logger.debug(TAG, "~~~FinAlarmReceiver prepareKeeplive locked mIsForeground="
					+ mIsForeground);
		}
		Logger.debug(TAG, "~~~FinAlarmReceiver prepareKeeplive mIsForeground="
				+ mIsForeground);
	}

	/**
	 * 最后fin包的发送处理
	 * 
	 * @param appstate
	 */
	private synchronized void keeplive(int appstate) {
		if (CoreContext.getInstance().listener != null) {
			// A fresh handler per call, with this receiver as callback, so the outcome arrives in
			// onKeepAliveOk or onKeepAliveFailed; synchronized keeps two sends on one instance
			// from overlapping.
			KeepAliveHandler keepAlive = new KeepAliveHandler();
			keepAlive.init(CoreContext.getInstance().listener, this);
			keepAlive.sendKeepAlive(appstate);
		}
	}

	/**
	 * 切换为前台状态并发送保活
	 */
	public void foregroundRefresh() {
		mIsForeground = 1;
		mIsLocked = false;
		keeplive(mIsForeground);
	}

	/**
	 * 切换为后台状态并发送保活
	 */
	public void backgroundRefresh() {
		mIsForeground = 2;
		keeplive(mIsForeground);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Trace.T(intent.getAction());
		// Core services are initialised before CoreContext is read; nothing is sent unless a user
		// is active and a connection listener exists.
		SDKApp.app().initialize_core_service(context.getApplicationContext());
		if (CoreContext.getInstance().activeUser != null
				&& CoreContext.getInstance().listener != null) {
			prepareKeeplive();
			keeplive(FinAlarmReceiver.mIsForeground);
		}
	}

	@Override
	public void onKeepAliveOk(int expire) {
		CoreContext.settings.setNetworkState(
				(byte)2);
		resetRetryCount();
		/** 提前一分钟发送下一次fin包 */
		setNextFinAlarm(CoreContext.getInstance().getContext(),
				expire * 1000 - 1000 * 60);
		CoreContext.getInstance().getDataProvider().getStore().setLastLoginTime(System.currentTimeMillis());
	}

	@Override
	public void onKeepAliveFailed() {
		if (CoreContext.getInstance().listener != null) {
			CoreContext.getInstance().listener.stopTask(false);
			// While not marked disconnected, the state becomes 1 and reconnect runs off the
			// calling thread. Once disconnected, the retry counter is cleared and the state is set
			// to -1 with no reconnect.
			if (!CoreContext.settings.isDisconnected()) {
				CoreContext.settings.setNetworkState(
						(byte)1);
				new Thread() {
					@Override
					public void run() {
						if (CoreContext.getInstance() != null
								&& CoreContext.getInstance().messageManager != null
								&& CoreContext.getInstance().listener != null) {
							CoreContext.getInstance().messageManager
									.reconnect();
						}
					}
				}.start();
			} else {
				resetRetryCount();
				CoreContext.settings.setNetworkState(
						(byte)-1);
			}
		}
	}
}
