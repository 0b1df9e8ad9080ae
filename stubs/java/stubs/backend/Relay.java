package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IM cloud that Rong IMLib 1.x talks to (the client is stubs/java/io/rong/imlib/RongIMClient):
 * a TCP relay, one JSON object a line. A client signs in with the IM token the backend issued; the relay
 * delivers private messages (kept for a user who is offline) and chat-room messages, and when the same user
 * signs in again the older connection is told it is kicked. State is guarded by the Backend class lock.
 */
class Relay {
	static final Map<Long, Connection> online = new HashMap<>();
	static final Map<Long, List<JSONObject>> waiting = new HashMap<>();
	static final Map<String, Set<Long>> chatRooms = new HashMap<>();
	static long nextMessageId;
	static ServerSocket listening;

	static class Connection {
		final Socket socket;
		final PrintWriter out;
		long userId;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}

		synchronized void send(JSONObject json) {
			out.println(json.toJSONString());
		}
	}

	static void start(int port) throws IOException {
		ServerSocket taken;
		try {
			taken = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			System.setProperty("social.im", "127.0.0.1:" + taken.getLocalPort());
		}
		ServerSocket server = listening = taken;
		daemon(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					daemon(() -> serve(socket));
				}
			} catch (IOException ignored) {
			}
		});
	}

	/** Stops taking connections and closes those it has, as when the network goes; start takes them again. */
	static void stop() throws IOException {
		listening.close();
		for (Connection connection : online.values())
			connection.socket.close();
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "im-relay");
		thread.setDaemon(true);
		thread.start();
	}

	static void serve(Socket socket) {
		Connection connection = null;
		try (socket) {
			connection = new Connection(socket);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String token = JSON.parseObject(in.readLine()).getString("token");
			synchronized (Backend.class) {
				Backend.User user = Backend.users.values().stream().filter(u -> u.imToken.equals(token)).findFirst().orElse(null);
				if (user == null) {
					connection.send(new JSONObject());
					return;
				}
				connection.userId = user.id;
				Connection old = online.put(user.id, connection);
				if (old != null) {
					old.send(new JSONObject().fluentPut("op", "kicked"));
					old.socket.close();
				}
				connection.send(new JSONObject().fluentPut("userId", String.valueOf(user.id)));
				for (JSONObject message : waiting.getOrDefault(user.id, new ArrayList<>()))
					connection.send(message);
				waiting.remove(user.id);
			}
			for (String line; (line = in.readLine()) != null; ) {
				JSONObject request = JSON.parseObject(line);
				synchronized (Backend.class) {
					connection.send(new JSONObject().fluentPut("op", "ack").fluentPut("seq", request.get("seq")).fluentPut("id", answer(connection.userId, request)));
				}
			}
		} catch (Exception ignored) {
		}
		synchronized (Backend.class) {
			if (connection != null && online.remove(connection.userId, connection))
				for (Set<Long> room : chatRooms.values())
					room.remove(connection.userId);
		}
	}

	/** Carries out a client's request; answers the message id, or null where it fails. */
	static Long answer(long userId, JSONObject request) {
		String op = request.getString("op");
		if ("join".equals(op)) {
			chatRooms.computeIfAbsent(request.getString("room"), room -> new HashSet<>()).add(userId);
			return 0L;
		} else if ("quit".equals(op)) {
			Set<Long> room = chatRooms.get(request.getString("room"));
			return room != null && room.remove(userId) ? 0L : null;
		} else if ("send".equals(op)) {
			JSONObject message = new JSONObject().fluentPut("op", "msg").fluentPut("sender", String.valueOf(userId))
					.fluentPut("time", System.currentTimeMillis()).fluentPut("tag", request.get("tag")).fluentPut("data", request.get("data"));
			String target = request.getString("target");
			if ("CHATROOM".equals(request.getString("type"))) {
				Set<Long> room = chatRooms.get(target);
				if (room == null || !room.contains(userId))
					return null;
				for (long member : room)
					if (member != userId)
						send(member, message, false);
				return ++nextMessageId;
			}
			if (!target.matches("\\d+") || !Backend.users.containsKey(Long.parseLong(target)))
				return null;
			send(Long.parseLong(target), message, true);
			return ++nextMessageId;
		}
		return null;
	}

	static void send(long to, JSONObject message, boolean keep) {
		Connection connection = online.get(to);
		if (connection != null)
			connection.send(message);
		else if (keep)
			waiting.computeIfAbsent(to, id -> new ArrayList<>()).add(message);
	}

	/** A FaceMessage (the app's registered type "GD:FaceMsg", UTF-8 JSON {"content": ...}) from the system user 1. */
	static void push(long to, String faceMessageContent, boolean keep) {
		byte[] data = new JSONObject().fluentPut("content", faceMessageContent).toJSONString().getBytes(StandardCharsets.UTF_8);
		send(to, new JSONObject().fluentPut("op", "msg").fluentPut("sender", "1").fluentPut("time", System.currentTimeMillis())
				.fluentPut("tag", "GD:FaceMsg").fluentPut("data", Base64.getEncoder().encodeToString(data)), keep);
	}
}
