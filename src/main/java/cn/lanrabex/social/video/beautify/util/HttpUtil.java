/*
 * Holds one HttpClient and one fixed-size thread pool, both created once when the class loads and
 * shared by every caller, along with a nested interface of default networking constants.
 */
package cn.lanrabex.social.video.beautify.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Http helper class
 * 
 */
public class HttpUtil {

	private static HttpClient httpClient = new DefaultHttpClient();
	/**
	 * The pool size is read from DEFAULT_THREADS during static initialization, so the pool has six
	 * threads.
	 */
	private static ExecutorService executorService = Executors
			.newFixedThreadPool(defalut.DEFAULT_THREADS);

	/**
	 * The constants cover user agent, buffer size, connection limit, thread count, timeout in
	 * milliseconds, retries and TCP no-delay.
	 */
	public interface defalut {
		/** http默认User-Agent **/
		public static final String DEFAULT_USER_AGENT = "android";

		/** 默认缓冲长度8k **/
		public static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;

		/** 默认本地最大连接数 **/
		public static final int DEFAULT_MAX_CONNECTIONS = 10;

		/** 默认线程数 **/
		public static final int DEFAULT_THREADS = 6;

		/** 默认socket超时时间ms **/
		public static final int DEFAULT_TIMEOUT = 10 * 1000;

		/** 默认最大重试次数 **/
		public static final int DEFAULT_MAX_RETRIES = 5;

		/** 默认开启 **/
		public static final boolean TCP_NO_DELAY = true;
	}
}
