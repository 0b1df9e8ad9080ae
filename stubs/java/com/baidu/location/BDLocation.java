// Stands in for the Baidu location SDK's position fix (no registry serves the SDK).
package com.baidu.location;

public class BDLocation {
	private final double latitude, longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
