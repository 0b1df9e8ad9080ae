/*
 * Forwards a broadcast's integer "state" extra to a StateListener. A value of 0 calls
 * onStateInactive and 1 calls onStateActive, while a missing extra or any other value does
 * nothing.
 */
package com.obvalin.teatalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionStateReceiver extends BroadcastReceiver{
	
	//记录监听类的实例
	private StateListener listener;

	public ConnectionStateReceiver(StateListener mlistener) {
		listener = mlistener;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		if(intent.hasExtra("state")){
			if(intent.getIntExtra("state",0)==0){						//非活动状态
				// A null listener is tolerated here, so a broadcast that arrives with no listener
				// set is simply ignored.
				if(listener!= null){
					listener.onStateInactive();
				}
			}else if(intent.getIntExtra("state",0)==1){			//活动状态
				if(listener!= null){
					listener.onStateActive();
				}
			}
		}
	}

	/**
	 * 状态监听
	 * */
	public interface StateListener{
		/**
		 *活动状态 
		 */
		public void onStateActive();
	
		/**
		 *非活动状态 
		 */
		public void onStateInactive();
	}
	
	/**
	 * 移除状态监听类
	 * */
	public static void unregister(Context context,ConnectionStateReceiver receiver) {
		// Unregistering a receiver that is not registered throws on Android; the exception is
		// printed, not passed on.
		try{
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
