/*
 * Turns telephony broadcasts into PhoneCallListener callbacks, app-wide broadcasts and a call
 * state stored in RCSAppContext: 1 outgoing, 2 ringing, 3 off-hook, 4 idle. Service-state
 * broadcasts only update serviceState, which later gates outgoing calls. register() creates an
 * instance with its listener and subscribes it to phone-state and outgoing-call actions, and
 * unregister() is the matching teardown.
 */
package com.obvalin.teatalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.android.api.d.Logger;
import com.obvalin.teatalk.application.RCSAppContext;

public class PhoneStateReceiver extends BroadcastReceiver {
	private final static String TAG = PhoneStateReceiver.class.getSimpleName();
	/**
	 * Last value from a SERVICE_STATE broadcast. It starts at 0, which passes the outgoing-call
	 * check, and register() does not subscribe to that action, so an instance from register()
	 * keeps 0.
	 */
	private int serviceState = 0;
	private PhoneCallListener listener;

	/**
	 * Leaves listener null; every callback below is guarded, so such an instance still sends
	 * broadcasts and updates the stored call state.
	 */
	public PhoneStateReceiver() {
	}

	public PhoneStateReceiver(PhoneCallListener mlistener) {
		listener = mlistener;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals("android.intent.action.SERVICE_STATE")) {
			Bundle bund = intent.getExtras();
			serviceState = bund.getInt("state");
		} else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// 如果是去电
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Logger.info(TAG, "call OUT:" + phoneNumber);
			Logger.info(TAG, "service State:" + serviceState);

			TelephonyManager manager = (TelephonyManager) RCSAppContext.getInstance()
					.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// An outgoing call is reported only when serviceState is not 1, 2 or 3, a SIM is
			// present and known, and the active network is mobile data. A call made while on Wi-Fi
			// gives no callback and no broadcast.
			if (serviceState == 1 || serviceState == 2 || serviceState == 3
					|| manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
					|| manager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
				// 基站或SIM卡不可用
			} else {
				ConnectivityManager ConnMgr = (ConnectivityManager) RCSAppContext.getInstance()
						.getContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = ConnMgr.getActiveNetworkInfo();
				if (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
					// 非移动数据网络
				} else {
					if (listener != null) {
						listener.onOutgoingCall();
					}

					// 去电通知
					RCSAppContext.getInstance()
							.getBroadcast()
							.sendBroadcast("NOTIFY_PHONE_NEW_OUTGOING_CALL", 1048577);
					RCSAppContext.getInstance().setPhoneCallState(1);
				}
			}
		} else {
			// 如果是来电
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Any other action, such as PHONE_STATE, is handled by asking TelephonyManager for the
			// current call state rather than reading it from the intent.
			switch (tm.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING: {
					// The incoming number is only logged, never passed to the listener.
					String phoneNmber = intent.getStringExtra("incoming_number");
					Logger.info(TAG, "RINGING :" + phoneNmber);
					if (listener != null) {
						listener.onRinging();
					}

					// 来电响铃状态通知
					RCSAppContext.getInstance()
							.getBroadcast()
							.sendBroadcast("NOTIFY_PHONE_INCOMING_RINGING", 1048577);
					RCSAppContext.getInstance().setPhoneCallState(2);
					break;
				}
				// 来电分为三种状态：
				case TelephonyManager.CALL_STATE_IDLE:
					// (1) 电话空闲--CALL_STATE_IDLE
					Logger.info(TAG, "incoming IDLE");
					if (listener != null) {
						listener.onIdle();
					}
					// 电话状态通知
					RCSAppContext.getInstance()
							.getBroadcast()
							.sendBroadcast("NOTIFY_PHONE_IDLE", 1048577);
					RCSAppContext.getInstance().setPhoneCallState(4);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// (2) 摘机--CALL_STATE_OFFHOOK
					Logger.info(TAG, "incoming OFFHOOK");
					if (listener != null) {
						listener.onOffhook();
					}
					// 电话状态通知
					RCSAppContext.getInstance()
							.getBroadcast()
							.sendBroadcast("NOTIFY_PHONE_OFFHOOK", 1048577);
					RCSAppContext.getInstance().setPhoneCallState(3);
					break;
			}
		}
	}

	/**
	 * 电话状态监听
	 * */
	public interface PhoneCallListener {
		/**
		 * 去电
		 */
		public void onOutgoingCall();

		/**
		 * 响铃状态
		 */
		public void onRinging();

		/**
		 * 摘机状态
		 */
		public void onOffhook();

		/**
		 * 空闲状态
		 */
		public void onIdle();
	}

	/**
	 * 注册电话状态监听类
	 * */
	public static PhoneStateReceiver register(Context context, PhoneCallListener mlistener) {
		PhoneStateReceiver receiver = new PhoneStateReceiver(mlistener);
		receiver.listener = mlistener;
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		context.registerReceiver(receiver, filter);
		return receiver;
	}

	/**
	 * 移除电话状态监听类
	 * */
	public static void unregister(Context context, PhoneStateReceiver receiver) {
		// Unregistering an instance that was never registered throws on Android; the exception is
		// printed, not passed on.
		try {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
