package cn.lanrabex.social.library.Utils;

import android.util.Log;

import cn.lanrabex.social.library.DataCenter.Config;

/*
 * log 管理类
 */
public class LogUtil {
    /**
     * Every method writes under this one tag, with the caller's tag in brackets, e.g. "[net] -
     * timeout".
     */
    private static final String LOG_TAG = "cn.lanrabex.social.log";

    /**
     * 打印Debug信息
     *
     * @param tag
     * @param message
     */
    public static void logDebug(String tag, String message) {

        // All output depends on Config.enableCrashHandler; when it is false, nothing is logged at
        // any level.
        if (Config.enableCrashHandler)
            Log.d(LOG_TAG, "[" + tag + "] - " + message);
    }

    /**
     * 打印一般的错误信息
     *
     * @param tag
     * @param message
     */
    public static void logError(String tag, String message) {

        if (Config.enableCrashHandler)
            Log.e(LOG_TAG, "[" + tag + "] - " + message);
    }

    /**
     * 打印一般的日志信息
     *
     * @param tag
     * @param message
     */
    public static void logInfo(String tag, String message) {

        if (Config.enableCrashHandler)
            Log.i(LOG_TAG, "[" + tag + "] - " + message);
    }

    /**
     * 打印一般的详细信息
     *
     * @param tag
     * @param message
     */
    public static void logVerbose(String tag, String message) {

        if (Config.enableCrashHandler)
            Log.v(LOG_TAG, "[" + tag + "] - " + message);
    }

    /**
     * 打印一般的警告信息
     *
     * @param tag
     * @param message
     */
    public static void logWarn(String tag, String message) {

        if (Config.enableCrashHandler)
            Log.w(LOG_TAG, "[" + tag + "] - " + message);
    }

    /**
     * 打印一般的警告信息（异常信息不输出）
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void logWarnWithThrowable(String tag, String message, Throwable throwable) {

        // The throwable is accepted but never written; only the message appears. The other
        // WithThrowable methods do the same.
        if (Config.enableCrashHandler)
            Log.w(LOG_TAG, "[" + tag + "] - " + message);

    }

    /**
     * 打印一般的错误信息（异常信息不输出）
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {

        if (Config.enableCrashHandler)
            Log.e(LOG_TAG, "[" + tag + "] - " + message);

    }

    /**
     * 打印一般的日志信息（异常信息不输出）
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void logInfoWithThrowable(String tag, String message, Throwable throwable) {

        if (Config.enableCrashHandler)
            Log.i(LOG_TAG, "[" + tag + "] - " + message);

    }
}
