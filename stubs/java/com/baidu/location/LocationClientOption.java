// Stands in for the Baidu location SDK's options (no registry serves the SDK); the stand-in client
// uses only the scan span (under 1000 ms: one fix per request).
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Battery_Saving }

	int scanSpan;

	public void setProdName(String prodName) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
