/*
 * Finds a process by exact name among the running app processes and reports whether its importance
 * is exactly foreground.
 */
package com.android.api.system.app;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppStatus {
    /** True when the named process is running in the foreground. */
    public static boolean isForeground(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(processName)) {
                    // The first process with the name decides; a lower importance, such as
                    // visible, gives false.
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // Also reached when the list is null or no process matches.
        return false;
    }
}
