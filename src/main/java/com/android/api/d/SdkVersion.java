/*
 * Reports whether the device runs API level 14 or later.
 */
package com.android.api.d;

import android.os.Build;

public class SdkVersion {
	public static boolean isIcsOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
