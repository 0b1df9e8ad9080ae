/*
 * Turns each timed-order result into a NOTIFY_USER_ASK broadcast to the main process, registering
 * itself as its own listener in the constructor.
 */
package com.obvalin.teatalk.sync;

import android.os.Bundle;

import com.dalnetix.broker.handler.TimedOrderHandler;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class UserAskNotifier extends TimedOrderHandler implements TimedOrderHandler.TimedOrderListener {

	public UserAskNotifier() {
		super();
		init(CoreContext.getInstance().listener, this);
	}

	@Override
	public void onTimedOrder(boolean hasContent, long userId, boolean online, long timestamp, long followMS) {
		Bundle data = new Bundle();
		data.putLong("user_id", userId);
		// Only a result with content carries status, time and follow index. Otherwise just the
		// user id is sent, with 1048580 instead of 1048579.
		if(hasContent){
			data.putBoolean("status", online);
			data.putLong("datetime", timestamp);
			data.putLong("index", followMS);
			CoreService.sendToMain("NOTIFY_USER_ASK", 1048579, data);
		}else {
			CoreService.sendToMain("NOTIFY_USER_ASK", 1048580, data);
		}
	}

}
