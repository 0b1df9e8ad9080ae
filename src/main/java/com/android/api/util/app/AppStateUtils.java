/*
 * Answers whether the named process is in the foreground by passing straight through to
 * AppStatus.isForeground.
 */
package com.android.api.util.app;

import android.content.Context;

import com.android.api.system.app.AppStatus;

public class AppStateUtils {
    public static boolean isAppOnTop(Context context, String processName) {
        return AppStatus.isForeground(context, processName);
    }
}
