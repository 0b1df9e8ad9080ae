package com.android.api.util.device;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {
    /** Model, Android release and device id, as the gateway's device-info parameter. */
    public static String getDeviceInfo(Context context) {
        return Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + DeviceInfo.getDeviceId(context);
    }
}
