/*
 * Checks how the HTTP layer turns a server reply envelope into callback calls, using a local HTTP
 * server. Each request runs through call(), and the server picks its answer from the posted form,
 * so one server covers four cases: a login user decoded from the reply, a plain value, a non-200
 * stat, and an HTTP error status.
 */
package cn.lanrabex.social.library.DataCenter.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.bean.HostUser;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyEnvelopeTest {

	/** Runs the request and returns what reached its callback once it is done. */
	private static List<String> call(Consumer<IAsyncHttpResultCallback> request) throws InterruptedException {
		final List<String> events = new ArrayList<>();
		request.accept(new IAsyncHttpResultCallback() {
			public void onStart() {
				events.add("start");
			}

			public void onSuccess(Object obj) {
				// A HostUser is reduced to its token, e.g. "user t7", and any other result is
				// printed as is, so a like count of 5 becomes "5".
				events.add(obj instanceof HostUser ? "user " + ((HostUser) obj).getUserToken() : String.valueOf(obj));
			}

			public void onFailure(String message, int retCode) {
				events.add(message + " " + retCode);
			}
		});
		// Callbacks are delivered through the main looper, so it is idled every 10 ms until the
		// start and one outcome arrive or 10 s pass; a timeout leaves a shorter list that fails
		// the caller's assertion.
		for (long end = System.currentTimeMillis() + 10000; events.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		return events;
	}

	@Test
	public void replyReachesTheCallbackBySuccessStat() throws Exception {
		// Binding port 0 picks a free port, which is released at once so the server below can bind
		// it; that server takes its port from AsynHttpUrl.BASE_URL.
		if (System.getProperty("social.server") == null) {
			ServerSocket socket = new ServerSocket(0);
			System.setProperty("social.server", "http://127.0.0.1:" + socket.getLocalPort());
			socket.close();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(AsynHttpUrl.BASE_URL).getPort()), 0);
		server.createContext("/", exchange -> {
			String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// The login reply's content is JSON text nested inside JSON, and a form matching
			// neither field gets stat 233 with message "expired".
			String reply = form.contains("imei=ok") ? "{\"stat\":200,\"content\":\"{\\\"userToken\\\":\\\"t7\\\",\\\"userInfo\\\":{\\\"userId\\\":7}}\"}"
					: form.contains("likeUserId=7") ? "{\"stat\":200,\"content\":\"{\\\"likeTotalNum\\\":5}\"}"
					: "{\"stat\":233,\"message\":\"expired\"}";
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// imei=down gets that same 233 body but with HTTP 500, and the callback then reports
			// the client's own text and 500 rather than the body's message.
			exchange.sendResponseHeaders(form.contains("imei=down") ? 500 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			assertEquals(List.of("start", "user t7"), call(cb -> LoginHttpImpl.loginAuto(7, "t", "ok", cb)));
			assertEquals(List.of("start", "5"), call(cb -> ActionHttpImpl.likeUser(7, "t", 7, cb)));
			assertEquals(List.of("start", "expired 233"), call(cb -> LoginHttpImpl.loginAuto(7, "t", "old", cb)));
			assertEquals(List.of("start", "网络好像不太好 500"), call(cb -> LoginHttpImpl.loginAuto(7, "t", "down", cb)));
		} finally {
			server.stop(0);
		}
	}
}
