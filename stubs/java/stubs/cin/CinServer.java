package stubs.cin;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cache.StringCodec;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.http.HttpMessage;
import com.dalnetix.http.HttpRequest;
import com.dalnetix.http.HttpResponse;
import com.dalnetix.http.HttpStatus;
import com.dalnetix.http.parser.RequestParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CIN call server and its HTTP nav and checkpwd gateway, built on the project's
 * own codec. Over HTTP it answers nav with this server's CIN address and checkpwd with the
 * account's user id (given out on first sight; passwords are not checked). Over CIN it takes the
 * logon (category 7: challenge with a nonce, logon, keep-alive), keeps the logged-on users,
 * answers every request with -128, turns numbers into user ids and back (82), and runs the call
 * sessions of category 28: create (type 1) gives a key; invite (2) reaches each invitee as event
 * 33; ring or busy (13) reaches the user in header 2 as event 44; accept (7) joins the session
 * and reaches the others as event 38; refuse or hang-up (3) leaves it and reaches the others as
 * event 35; session info (4) gives the members (body header 22) and the media address.
 * Start: java stubs.cin.CinServer [cinPort httpPort] (default PORT and HTTP_PORT, the ports that
 * AppDefaults gives the app), or start(port, httpPort) in process.
 */
public class CinServer {
	public static final int PORT = 18083, HTTP_PORT = 18082;
	/** Keep-alive interval in seconds given at logon */
	static final int KEEP_ALIVE = 300;

	private final ServerSocket server, gateway;
	private final Map<String, Long> accounts = new HashMap<String, Long>();
	private final SecureRandom random = new SecureRandom();
	private final Map<Long, Client> users = new ConcurrentHashMap<Long, Client>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Media address given with each session: this host, as the stand-in relays no media */
	private final String address;

	private CinServer(int port, int httpPort) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		gateway = new ServerSocket(httpPort, 50, InetAddress.getByName("127.0.0.1"));
		address = "127.0.0.1:" + server.getLocalPort();
	}

	public static CinServer start(int port, int httpPort) throws IOException {
		final CinServer cin = new CinServer(port, httpPort);
		new Thread("CinServer") {
			public void run() {
				try {
					while (true) cin.new Client(cin.server.accept()).start();
				} catch (IOException closed) {
				}
			}
		}.start();
		new Thread("CinGateway") {
			public void run() {
				try {
					while (true) cin.answerHttp(cin.gateway.accept());
				} catch (IOException closed) {
				}
			}
		}.start();
		return cin;
	}

	public static void main(String[] args) throws IOException {
		CinServer cin = start(args.length > 1 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? Integer.parseInt(args[1]) : HTTP_PORT);
		System.out.println("CIN stand-in on " + cin.address + ", nav and checkpwd on 127.0.0.1:" + cin.getHttpPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getHttpPort() {
		return gateway.getLocalPort();
	}

	public Set<Long> getUsers() {
		return users.keySet();
	}

	public void close() throws IOException {
		server.close();
		gateway.close();
		for (Client c : users.values()) c.socket.close();
	}

	synchronized long idOf(String account) {
		Long id = accounts.get(account);
		if (id == null) accounts.put(account, id = 10001L + accounts.size());
		return id;
	}

	synchronized String accountOf(long id) {
		for (Map.Entry<String, Long> a : accounts.entrySet()) if (a.getValue() == id) return a.getKey();
		return "";
	}

	/** One nav or checkpwd GET; the reply is a CIN message in StringCodec text */
	private void answerHttp(Socket socket) {
		try (Socket s = socket) {
			RequestParser parser = new RequestParser(s.getRemoteSocketAddress());
			InputStream in = s.getInputStream();
			byte[] data = new byte[8192];
			ArrayList<HttpMessage> requests = null;
			for (int length; (requests == null || requests.isEmpty()) && (length = in.read(data)) > 0; )
				requests = parser.parse(ByteBuffer.wrap(data, 0, length));
			HttpRequest request = (HttpRequest) requests.get(0);
			CinMessage reply = new CinMessage((byte) -128);
			if (request.getUrl().getPath().equals("/nav/nav")) {
				reply.addHeader(new CinParameter((byte) 1, address));
				reply.addHeader(new CinParameter((byte) 7, "cin"));
				reply.addHeader(new CinParameter((byte) 8, ""));
			} else {
				String account = "";
				for (String pair : request.getUrl().getQuery().split("&"))
					if (pair.startsWith("id=")) account = new String(StringCodec.decode(pair.substring(3).getBytes()), StandardCharsets.UTF_8);
				reply.addHeader(new CinParameter((byte) 1, idOf(account)));
				reply.addHeader(new CinParameter((byte) 8, CinUtils.toHex(randomBytes(16))));
				reply.addHeader(new CinParameter((byte) 7, CinUtils.toHex(randomBytes(16))));
			}
			HttpResponse response = new HttpResponse(HttpStatus.OK, request);
			response.setBody(StringCodec.encode(reply.toBytes()).getBytes(StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			out.write((response + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(response.getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A number-to-id (or id-to-number) answer item */
	private static byte[] entry(long id, String account) {
		CinMessage item = new CinMessage((byte) 0);
		item.addHeader(new CinParameter((byte) 18, id));
		item.addHeader(new CinParameter((byte) 11, account));
		return item.toBytes();
	}

	private byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/** A call's members, with the request that created it (header 10: kind, 19: session type) */
	static class Session extends LinkedHashSet<Long> {
		CinPacket created;
	}

	class Client extends Thread {
		final Socket socket;
		long userId;

		Client(Socket socket) {
			super("CinServerClient");
			this.socket = socket;
		}

		public void run() {
			CinMessageParser parser = new CinMessageParser();
			byte[] data = new byte[8192];
			try {
				InputStream in = socket.getInputStream();
				for (int length; (length = in.read(data)) > 0; ) {
					for (CinMessage m : parser.parse(data, length))
						if (m.getType() >= 0) send(answer((CinPacket) m));
				}
			} catch (Exception closed) {
			} finally {
				users.remove(userId, this);
			}
		}

		synchronized void send(CinMessage message) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(message.toBytes());
				out.flush();
			} catch (IOException e) {
				users.remove(userId, this);
			}
		}

		private CinResponse answer(CinPacket request) {
			CinResponse ok = new CinResponse(request, (byte) -128);
			long event = request.event == null ? 0 : request.event.getLong();
			if (request.getCategory() == 7) {
				if (event == 1) {
					userId = request.from.getLong();
					ok.addHeader(new CinParameter((byte) 18, randomBytes(16)));
				} else if (event == 2) {
					users.put(userId, this);
					ok.addHeader(new CinParameter((byte) 12, KEEP_ALIVE));
					ok.addHeader(new CinParameter((byte) 9, randomBytes(16)));
					CinMessage account = new CinMessage((byte) 0);
					account.addHeader(new CinParameter((byte) 8, -1L));
					account.addHeader(new CinParameter((byte) 10, 0L));
					account.addHeader(new CinParameter((byte) 11, 0L));
					ok.addBody(account.toBytes());
				} else if (event == 4) {
					ok.addHeader(new CinParameter((byte) 12, KEEP_ALIVE));
				}
			} else if (request.getCategory() == 82) {
				for (CinParameter number : request.getHeaders((byte) 11)) ok.addBody(entry(idOf(number.getString()), number.getString()));
				for (CinParameter id : request.getHeaders((byte) 18)) ok.addBody(entry(id.getLong(), accountOf(id.getLong())));
			} else if (request.getCategory() == 28) {
				synchronized (sessions) {
					call(request, event, ok);
				}
			}
			return ok;
		}

		private void call(CinPacket request, long type, CinResponse ok) {
			if (type == 1) {
				Session session = new Session();
				session.created = request;
				session.add(userId);
				CinParameter key = new CinParameter((byte) 18, randomBytes(16));
				sessions.put(key.getHexString(), session);
				ok.addHeader(key);
				ok.addHeader(new CinParameter((byte) 7, address));
				return;
			}
			CinParameter key = request.getHeader((byte) 18);
			Session members = key == null ? null : sessions.get(key.getHexString());
			if (members == null) return;
			if (type == 2) {
				for (CinParameter invitee : request.getHeaders((byte) 22)) {
					ok.addHeader(invitee);
					members.add(invitee.getLong());
					CinPacket invite = relay(key, 33);
					for (byte id : new byte[] { 11, 23 })
						if (request.hasHeader(id)) invite.addHeader(request.getHeader(id));
					invite.addHeader(members.created.getHeader((byte) 10));
					invite.addHeader(members.created.getHeader((byte) 19));
					invite.addHeader(new CinParameter((byte) 7, address));
					deliver(invitee.getLong(), invite);
				}
			} else if (type == 4) {
				for (long member : members) {
					CinMessage item = new CinMessage((byte) 0);
					item.addHeader(new CinParameter((byte) 22, member));
					item.addHeader(new CinParameter((byte) 19, 1L));
					ok.addBody(item.toBytes());
				}
				ok.addHeader(new CinParameter((byte) 7, address));
			} else if (type == 13) {
				CinPacket ring = relay(key, 44);
				ring.addHeader(request.getHeader((byte) 10));
				deliver(request.getHeader((byte) 2).getLong(), ring);
			} else if (type == 7) {
				members.add(userId);
				for (long member : members) if (member != userId) deliver(member, relay(key, 38));
			} else if (type == 3) {
				members.remove(userId);
				for (long member : members) {
					CinPacket quit = relay(key, 35);
					quit.addHeader(request.getHeader((byte) 10));
					deliver(member, quit);
				}
				if (members.isEmpty()) sessions.remove(key.getHexString());
			}
		}

		/** A category 28 request from this user about the session */
		private CinPacket relay(CinParameter key, long event) {
			CinPacket packet = new CinPacket((byte) 28);
			packet.addHeader(new CinParameter((byte) 1, userId));
			packet.addHeader(new CinParameter((byte) 13, event));
			packet.addHeader(key);
			return packet;
		}

		private void deliver(long user, CinPacket packet) {
			Client to = users.get(user);
			if (to != null) to.send(packet);
		}
	}
}
