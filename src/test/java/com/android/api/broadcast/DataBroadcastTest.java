package com.android.api.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBroadcastTest {

	@Test
	public void deliversToRegisteredReceiverUntilUnregistered() {
		final List<String> got = new ArrayList<String>();
		DataBroadcast hub = new DataBroadcast(RuntimeEnvironment.getApplication());
		BroadcastReceiver receiver = hub.getReceiver(new DataBroadcast.DataBroadcasterListener() {
			@Override
			public void onReceive(String action, int type, Bundle extras) {
				got.add(action + " " + type + " " + extras.getString("KEY"));
			}
		});
		hub.registerReceiver(receiver, new IntentFilter("NOTIFY_AV_UI_HANG_UP"));
		Bundle extras = new Bundle();
		extras.putString("KEY", "call-1");
		hub.sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577, extras);
		hub.sendBroadcast("NOTIFY_OTHER", 1048577);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[NOTIFY_AV_UI_HANG_UP 1048577 call-1]", got.toString());

		hub.unregisterReceiver(receiver);
		hub.sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577, extras);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
	}
}
