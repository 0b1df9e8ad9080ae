/*
 * Writes a debug log line under the tag Trace, naming the code that called T or T2, found from a
 * fresh stack trace, followed by the message.
 */
package com.obvalin.enterprise.addin.log;

import android.util.Log;

/**
 * Logs the calling class and method, with an optional message. T2 adds the caller's caller.
 */
public class Trace {
    private static final String TAG = "Trace";

    public static void T() {
        log(1, "");
    }

    public static void T(Object message) {
        log(1, String.valueOf(message));
    }

    public static void T2() {
        log(2, "");
    }

    public static void T2(String message) {
        log(2, message);
    }

    private static void log(int depth, String message) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StringBuilder where = new StringBuilder();
        // stack[0] is log and stack[1] is T or T2, so index 2 is their caller; with depth 2 the
        // loop prints stack[3], then stack[2], caller's caller first.
        for (int i = depth + 1; i >= 2 && i < stack.length; i--) {
            where.append(stack[i].getClassName()).append('.').append(stack[i].getMethodName()).append(' ');
        }
        Log.d(TAG, where + message);
    }
}
