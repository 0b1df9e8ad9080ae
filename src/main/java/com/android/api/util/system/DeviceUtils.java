/*
 * Scans the running services for one that runs in the named process and was started, as opposed to
 * only bound.
 */
package com.android.api.util.system;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class DeviceUtils {
    /** True when a service of this app runs in the named process. */
    public static boolean isServiceStarted(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped number.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Both conditions must hold; a service that is only bound in that process does not
                // count.
                if (processName.equals(info.process) && info.started) {
                    return true;
                }
            }
        }
        return false;
    }
}
