/*
 * Builds log lines as stage, URL and text; request and response lines go to LogUtil at debug
 * level, failures at error level.
 */
package cn.lanrabex.social.library.DataCenter.http;

import cn.lanrabex.social.library.Utils.LogUtil;

/**
 * http 请求日志
 */
public class LogHttp {

	public static void logRequest(String tag, String url, String text) {
		LogUtil.logDebug(tag, "request " + url + " : " + text);
	}

	public static void logResponse(String tag, String url, String text) {
		LogUtil.logDebug(tag, "response " + url + " : " + text);
	}

	public static void logFailure(String tag, String url, String text) {
		LogUtil.logError(tag, "failure " + url + " : " + text);
	}
}
