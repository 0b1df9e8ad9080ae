// Stands in for the Baidu location SDK's client (a device service no registry serves): once started,
// on start and requestLocation, and then every scan span, it hands its listeners on the main thread the position
// set by the system properties location.latitude / location.longitude (default: Beijing).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(this);
			BDLocation location = new BDLocation(Double.parseDouble(System.getProperty("location.latitude", "39.9042")),
					Double.parseDouble(System.getProperty("location.longitude", "116.4074")));
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.post(report);
	}

	public void requestLocation() {
		if (started) {
			handler.post(report);
		}
	}
}
