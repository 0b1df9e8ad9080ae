/*
 * Reads the device's ANDROID_ID from secure settings and the model name from Build, with no
 * caching or fallback.
 */
package com.android.api.util.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
