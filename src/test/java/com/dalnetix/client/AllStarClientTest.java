package com.dalnetix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnetix.broker.handler.BatchQueryRequest;
import com.dalnetix.broker.handler.LogonHandler;
import com.dalnetix.broker.handler.PresenceRequest;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.http.HttpMessage;
import com.dalnetix.http.parser.ResponseParser;
import com.dalnetix.message.Record;
import com.dalnetix.request.CheckPwdRequest;
import com.dalnetix.request.NavRequest;
import com.dalnetix.socket.ConnectionListener;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.cin.CinServer;

public class AllStarClientTest {

	/** Records each callback as "name arg0 arg1 ..." */
	@SuppressWarnings("unchecked")
	public static <T> T recorder(Class<T> type, final BlockingQueue<String> events) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			events.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
			return null;
		});
	}

	public static String next(BlockingQueue<String> events, String name) throws InterruptedException {
		for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; )
			if (e.startsWith(name)) return e;
		throw new AssertionError("no " + name);
	}

	/** The gateway's user id for an account, through the SDK's checkpwd request */
	public static long checkPwd(String gateway, String account, BlockingQueue<String> events) throws Exception {
		CheckPwdRequest request = new CheckPwdRequest();
		request.setCallback(recorder(CheckPwdRequest.CheckPwdCallback.class, events));
		request.buildUrl(gateway, "1.0.0", account, 1, "cin", "secret", "device", null, null, null, null);
		request.execute();
		return Long.parseLong(next(events, "onCheckPwdResult").split("[\\[, \\]]+")[1]);
	}

	/** Logs a user on through AllStarClient and LogonHandler, as LogonWorker does */
	public static AllStarClient logOn(int port, long userId, BlockingQueue<String> events) throws InterruptedException {
		final AllStarClient client = AllStarClient.create();
		client.setSessionListener(recorder(SessionListener.class, events));
		client.setRelationListener(recorder(RelationListener.class, events));
		final Record record = new Record();
		record.setOffset(userId);
		record.setUrl("00");
		record.setPath("ab");
		client.startTaskDefault("127.0.0.1", port, new ConnectionListener() {
			public void onConnected() {
				LogonHandler handler = new LogonHandler();
				handler.init(client, null);
				handler.setCredentials(record);
				handler.sendChallenge();
			}
			public void onDisconnected() {}
			public void onBytesWritten(int i) {}
			public void onAbort() {}
		});
		assertTrue(next(events, "onFileData").startsWith("onFileData [300, "));
		return client;
	}

	@Test
	public void logsOnAndRelaysACall() throws Exception {
		CinServer server = CinServer.start(0, 0);
		String gateway = "127.0.0.1:" + server.getHttpPort();
		final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		NavRequest nav = new NavRequest();
		nav.setCallback(recorder(NavRequest.NavCallback.class, results));
		nav.buildUrl(gateway, "1.0.0", "135", 1, 0);
		nav.execute();
		assertTrue(next(results, "onNavResult").startsWith("onNavResult [127.0.0.1:" + server.getPort() + ", cin, "));
		long ann = checkPwd(gateway, "135", results), bob = checkPwd(gateway, "136", results);

		BlockingQueue<String> caller = new LinkedBlockingQueue<String>(), callee = new LinkedBlockingQueue<String>();
		AllStarClient a = logOn(server.getPort(), ann, caller);
		AllStarClient b = logOn(server.getPort(), bob, callee);
		assertEquals(2, server.getUsers().size());

		BatchQueryRequest lookup = new BatchQueryRequest();
		lookup.init(a, null);
		CinPacket query = new CinPacket((byte) 82);
		query.addHeader(new CinParameter((byte) 11, "136"));
		lookup.start(query, recorder(BatchQueryRequest.BatchCallback.class, results));
		assertEquals("onQueryResult [[136], [" + bob + "]]", next(results, "onQuery"));

		PresenceRequest presence = new PresenceRequest();
		presence.init(a, recorder(PresenceRequest.PresenceCallback.class, results));
		presence.sendRequest(PresenceRequest.buildCodeRequest(1, 8));
		String key = next(results, "onCodeRequestSucceeded").split("[\\[, \\]]+")[1];
		presence.sendRequest(PresenceRequest.buildNamedRequest(key, ann, "135", "Ann", "", bob));
		assertEquals("onAvInvited [" + key + ", " + ann + ", 135, Ann, " + ann + ", 1, false, 0, 127.0.0.1:" + server.getPort() + ", 8]", next(callee, "onAvInvited"));

		PresenceRequest answer = new PresenceRequest();
		answer.init(b, recorder(PresenceRequest.PresenceCallback.class, results));
		answer.sendRequest(PresenceRequest.buildLookupRequest(key));
		assertEquals("onUserEntered [" + key + ", " + bob + ", 0]", next(caller, "onUserEntered"));
		answer.sendRequest(PresenceRequest.buildFlagRequest(key, false));
		assertEquals("onMemberKicked [" + key + ", " + bob + ", 0]", next(caller, "onMemberKicked"));
		a.stopTask(false);
		b.stopTask(false);
		server.close();
	}

	/** A chunked reply, as a web server sends the nav answer, comes out whole */
	@Test
	public void readsAChunkedReply() {
		String reply = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n";
		ArrayList<HttpMessage> responses = new ResponseParser().parse(ByteBuffer.wrap(reply.getBytes(StandardCharsets.US_ASCII)));
		assertEquals(1, responses.size());
		assertEquals("hello world", new String(responses.get(0).getContent(), StandardCharsets.US_ASCII));
	}
}
