package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.RongIMClient.ErrorCallback.ErrorCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Rong IMLib 1.x RongIMClient: a client of the stand-in IM relay (stubs.backend.Backend)
 * over TCP, one JSON object a line, at the address of system property social.im (default 127.0.0.1:18081), read at each connect.
 * It signs in with the token the backend issued and, once signed in, connects again after the connection is lost
 * (status CONNECTING, then CONNECTED) until disconnect(); callbacks and listeners run on the main looper.
 */
public class RongIMClient {
	private static final Map<String, Class<? extends MessageContent>> types = new ConcurrentHashMap<>();
	private static ConnectionStatusListener statusListener;
	private static RongIMClient current;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, Object> callbacks = new ConcurrentHashMap<>();
	private OnReceiveMessageListener receiveListener;
	private Socket socket;
	private PrintWriter out;
	private int seq;
	private volatile boolean closed;

	/**
	 * Does nothing in this stub, unlike the SDK, whose init sets up the library and must run
	 * before connect; here connect needs no earlier call.
	 */
	public static void init(Context context) {
	}

	public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
		MessageTag tag = type.getAnnotation(MessageTag.class);
		if (tag == null)
			throw new AnnotationNotFoundException(type.getName());
		types.put(tag.value(), type);
	}

	public static void setConnectionStatusListener(ConnectionStatusListener listener) {
		statusListener = listener;
	}

	/** One connection a process: a new one closes the one before. */
	public static synchronized RongIMClient connect(final String token, final ConnectCallback callback) {
		if (current != null)
			current.disconnect();
		final RongIMClient client = current = new RongIMClient();
		new Thread(() -> client.run(token, callback), "RongIMClient").start();
		return client;
	}

	/** Signs in and reads; once signed in, a lost connection is made again every second, as the SDK does, until disconnect(). */
	private void run(String token, ConnectCallback callback) {
		boolean connected = false;
		do {
			try {
				if (connected) {
					Thread.sleep(1000);
					if (closed)
						break;
					changeStatus(ConnectionStatus.CONNECTING);
				}
				String[] address = System.getProperty("social.im", "127.0.0.1:18081").split(":");
				socket = new Socket(address[0], Integer.parseInt(address[1]));
				if (closed)
					socket.close();
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				writer.println(new JSONObject().fluentPut("op", "auth").fluentPut("token", token));
				String userId = JSON.parseObject(in.readLine()).getString("userId");
				if (userId == null) {
					closed = true;
					handler.post(() -> callback.onError(ErrorCode.TOKEN_INCORRECT));
				} else {
					out = writer;
					if (connected)
						changeStatus(ConnectionStatus.CONNECTED);
					else
						handler.post(() -> callback.onSuccess(userId));
					connected = true;
					for (String line; (line = in.readLine()) != null; )
						receive(JSON.parseObject(line));
				}
			} catch (Exception e) {
				if (!connected && !closed)
					handler.post(() -> callback.onError(ErrorCode.UNKNOWN));
			}
			boolean lost = connected && !closed;
			close();
			for (Integer key : callbacks.keySet())
				answer(key, null);
			if (lost)
				changeStatus(ConnectionStatus.DISCONNECTED);
		} while (connected && !closed);
	}

	private void receive(JSONObject json) {
		String op = json.getString("op");
		if ("ack".equals(op)) {
			answer(json.getIntValue("seq"), json.getInteger("id"));
		} else if ("kicked".equals(op)) {
			closed = true;
			changeStatus(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
		} else if ("msg".equals(op)) {
			Class<? extends MessageContent> type = types.get(json.getString("tag"));
			final Message message;
			try {
				message = new Message(type.getConstructor(byte[].class).newInstance((Object) Base64.getDecoder().decode(json.getString("data"))),
						json.getString("sender"), json.getLongValue("time"));
			} catch (Exception e) {
				return; // a type not registered here, or content it cannot read
			}
			// The second argument of onReceived is always 0 in this stub, because each message
			// arrives alone, unlike the SDK, which passes how many messages of the same batch are
			// still to come.
			handler.post(() -> {
				if (receiveListener != null)
					receiveListener.onReceived(message, 0);
			});
		}
	}

	private void changeStatus(final ConnectionStatus status) {
		handler.post(() -> {
			if (statusListener != null)
				statusListener.onChanged(status);
		});
	}

	/** Answers the request numbered key: id is the relay's answer, null a failure. */
	private void answer(int key, final Integer id) {
		final Object callback = callbacks.remove(key);
		handler.post(() -> {
			if (callback instanceof SendMessageCallback) {
				if (id != null)
					((SendMessageCallback) callback).onSuccess(id);
				else
					((SendMessageCallback) callback).onError(-1, ErrorCode.NOT_CONNECTED);
			} else if (callback instanceof OperationCallback) {
				if (id != null)
					((OperationCallback) callback).onSuccess();
				else
					((OperationCallback) callback).onError(ErrorCode.NOT_CONNECTED);
			}
		});
	}

	private synchronized void request(Object callback, JSONObject json) {
		int key = ++seq;
		callbacks.put(key, callback);
		if (closed || out == null)
			answer(key, null);
		else
			out.println(json.fluentPut("seq", key));
	}

	public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	public void sendMessage(ConversationType type, String targetId, MessageContent content, SendMessageCallback callback) {
		request(callback, new JSONObject().fluentPut("op", "send").fluentPut("type", type.name()).fluentPut("target", targetId)
				.fluentPut("tag", content.getClass().getAnnotation(MessageTag.class).value())
				.fluentPut("data", Base64.getEncoder().encodeToString(content.encode())));
	}

	/**
	 * defMessageCount is ignored in this stub, so joining delivers no earlier chat room messages,
	 * unlike the SDK, which fetches that many past messages on joining.
	 */
	public void joinChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
		request(callback, new JSONObject().fluentPut("op", "join").fluentPut("room", chatRoomId));
	}

	public void quitChatRoom(String chatRoomId, OperationCallback callback) {
		request(callback, new JSONObject().fluentPut("op", "quit").fluentPut("room", chatRoomId));
	}

	public void disconnect() {
		closed = true;
		close();
	}

	/** Closes the socket; requests fail until a connection is made again. */
	private synchronized void close() {
		out = null;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception ignored) {
		}
	}

	public enum ConversationType {
		PRIVATE, CHATROOM
	}

	public static class Message {
		private final MessageContent content;
		private final String senderUserId;
		private final long sentTime;

		Message(MessageContent content, String senderUserId, long sentTime) {
			this.content = content;
			this.senderUserId = senderUserId;
			this.sentTime = sentTime;
		}

		public MessageContent getContent() {
			return content;
		}

		public String getSenderUserId() {
			return senderUserId;
		}

		public long getSentTime() {
			return sentTime;
		}
	}

	/** Holds ErrorCode, so that the callbacks name it unqualified. */
	public interface ErrorCallback {
		enum ErrorCode {
			UNKNOWN(-1), NOT_CONNECTED(30001), TOKEN_INCORRECT(31004);

			private final int value;

			ErrorCode(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}
	}

	public interface ConnectCallback extends ErrorCallback {
		void onSuccess(String userId);

		void onError(ErrorCode errorCode);
	}

	public interface SendMessageCallback extends ErrorCallback {
		void onSuccess(int messageId);

		void onError(int messageId, ErrorCode errorCode);

		void onProgress(int messageId, int percent);
	}

	public interface OperationCallback extends ErrorCallback {
		void onSuccess();

		void onError(ErrorCode errorCode);
	}

	public interface OnReceiveMessageListener {
		void onReceived(Message message, int left);
	}

	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			DISCONNECTED, CONNECTED, CONNECTING, UNKNOWN, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
		}

		void onChanged(ConnectionStatus status);
	}
}
