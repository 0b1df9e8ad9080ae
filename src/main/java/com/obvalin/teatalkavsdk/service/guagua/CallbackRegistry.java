/*
 * Keeps lists of result callbacks keyed by transaction id. dispatch removes an id's list before
 * calling each non-null callback with the message, so a list fires at most once.
 */
package com.obvalin.teatalkavsdk.service.guagua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CallbackRegistry {

	public interface Callback {
		void onResult(String resultMsg);
	}

	private HashMap<Long, ArrayList<Callback>> callbacks = new HashMap<Long, ArrayList<Callback>>();

	public void dispatch(long tranId, String resultMsg) {
		ArrayList<Callback> callbacks = this.callbacks.remove(tranId);
		if (callbacks != null) {
			Iterator<Callback> iterator = callbacks.iterator();
			while (iterator.hasNext()) {
				Callback callback = iterator.next();
				if (callback != null) {
					callback.onResult(resultMsg);
				}
			}
		}
	}

}
