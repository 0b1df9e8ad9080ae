package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend server (the form-post API of DataCenter/http/AsynHttpUrl) and, with
 * {@link Relay}, for its IM cloud. All state lives in memory for the life of the process.
 * In-process: {@code Backend.start()}; own command: {@code java stubs.backend.Backend}. Ports come from
 * the system properties the app reads: social.server (default http://127.0.0.1:18080) and social.im
 * (default 127.0.0.1:18081). Optional: social.eightmin (activity hours, "0-24"), social.appVersion
 * (newest app version, "1.0"), social.sensitive (comma-separated words the chat filter masks).
 */
public class Backend {
	static final int OK = 200, BAD_REQUEST = 400, WRONG_PASSWORD = 401, WRONG_CODE = 403, NOT_FOUND = 404, EXISTS = 409, SERVER_ERROR = 500, BAD_TOKEN = 232;
	static final String LOBBY = "8";
	static final int PAGE = 20, EIGHT_MINUTES = 8 * 60 * 1000;

	static class User {
		long id, loginTime, locationTime, matchDay;
		String mobile, password, token, imToken, imei, third;
		int loginType, remainMatch;
		Double longitude, latitude;
		final JSONObject info = new JSONObject();
		final Set<Long> follows = new HashSet<>(), blocks = new HashSet<>(), likedBy = new HashSet<>();
		final Map<String, String> alerts = new HashMap<>();
	}

	static class Fail extends RuntimeException {
		final int stat;

		Fail(int stat, String message) {
			super(message);
			this.stat = stat;
		}
	}

	static final Map<Long, User> users = new LinkedHashMap<>();
	static final Map<String, String> authcodes = new HashMap<>();
	static final List<JSONObject> videos = new ArrayList<>(), topics = new ArrayList<>(), reports = new ArrayList<>(),
			feedbacks = new ArrayList<>(), chats = new ArrayList<>();
	/** Each start report as the app sent it (pid, softVer, f: channel, w and h: screen, imei, imsi). */
	public static final List<JSONObject> starts = new ArrayList<>();
	static final Map<Long, JSONObject> calls = new HashMap<>();
	static final Map<String, byte[]> files = new HashMap<>();
	static final List<Long> queue = new ArrayList<>();
	static final Map<String, List<Long>> rooms = new HashMap<>();
	static final Map<String, Long> roomStarts = new HashMap<>();
	/** Cities a change of place names (latitude, longitude). */
	static final Map<String, double[]> CITIES = Map.of("北京", new double[]{39.90, 116.40}, "上海", new double[]{31.23, 121.47},
			"广州", new double[]{23.13, 113.26}, "成都", new double[]{30.57, 104.07}, "西安", new double[]{34.34, 108.94}, "哈尔滨", new double[]{45.80, 126.53});
	static final SecureRandom random = new SecureRandom();
	static long nextId = 10000;
	static String base;
	private static HttpServer server;
	/** Pushes a request makes that the app expects after its answer: sent a moment after the answer is out, as the IM cloud delivers. */
	static final ThreadLocal<List<Runnable>> afterAnswer = new ThreadLocal<>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("backend at " + base + ", IM relay at " + System.getProperty("social.im", "127.0.0.1:18081"));
	}

	/**
	 * Starts the HTTP server and the IM relay once (per class loader: a test sandbox has its own). Where a named port is
	 * taken already (another sandbox's server), a free one is used and its property is pointed at it.
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(System.getProperty("social.server", "http://127.0.0.1:18080")).getPort()), 0);
		} catch (BindException e) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		}
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("social.server", base);
		server.createContext("/", Backend::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Relay.start(Integer.parseInt(System.getProperty("social.im", "127.0.0.1:18081").split(":")[1]));
		for (String name : new String[]{"日常", "旅行", "美食", "音乐"}) {
			// each topic's picture: a plain image of its own colour, served from the files
			String img = "topic-" + (topics.size() + 1) + ".png";
			files.put(img, png(Color.HSBtoRGB(topics.size() / 4f, 0.5f, 0.9f)));
			topics.add(new JSONObject().fluentPut("topicId", topics.size() + 1).fluentPut("topicName", name).fluentPut("describes", name)
					.fluentPut("topicImg", base + "/files/" + img));
		}
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "backend-timer");
			thread.setDaemon(true);
			return thread;
		}).scheduleAtFixedRate(Backend::tick, 10, 10, TimeUnit.SECONDS);
	}

	/** Takes the IM relay down (its connections drop, as when the network goes) or up again. */
	public static synchronized void relay(boolean up) throws IOException {
		if (up)
			Relay.start(Relay.listening.getLocalPort());
		else
			Relay.stop();
	}

	/** The reports received, as stored. */
	public static synchronized List<JSONObject> reports() {
		return new ArrayList<>(reports);
	}

	/** The calls asked for, by call id: callId, userId, requestUserId and the last changeType recorded. */
	public static synchronized Map<Long, JSONObject> calls() {
		return new HashMap<>(calls);
	}

	/** The auth code last sent to a mobile (the stand-in's text message goes to the log). */
	public static synchronized String authcode(String mobile) {
		return authcodes.get(mobile);
	}

	/** A message of the official account (the system user 1) to a user, as the server's operators send it. */
	public static synchronized void notice(long userId, String text) {
		push(users.get(userId), "chat", "sendIMContent", new JSONObject().fluentPut("sendType", 0).fluentPut("content", text));
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer;
		if (path.startsWith("/files/")) {
			synchronized (Backend.class) {
				answer = files.get(path.substring(7));
			}
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		} else {
			Map<String, String> form = new HashMap<>();
			Map<String, byte[]> uploads = new HashMap<>();
			parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), body, form, uploads);
			JSONObject reply = new JSONObject();
			try {
				Object content;
				synchronized (Backend.class) {
					content = answer(path, form, uploads);
				}
				reply.fluentPut("stat", OK).fluentPut("message", "ok").put("content", content == null ? null : json(content));
			} catch (RuntimeException e) {
				reply.fluentPut("stat", e instanceof Fail ? ((Fail) e).stat : SERVER_ERROR).put("message", String.valueOf(e.getMessage()));
			}
			answer = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null)
				out.write(answer);
		}
		List<Runnable> pushes = afterAnswer.get();
		afterAnswer.remove();
		if (pushes != null)
			CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> {
				synchronized (Backend.class) {
					pushes.forEach(Runnable::run);
				}
			});
	}

	/** Reads a url-encoded or multipart form; multipart file parts go to uploads under "fieldname" with their file name under "fieldname.name". */
	static void parseForm(String type, byte[] body, Map<String, String> form, Map<String, byte[]> uploads) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : text.split(Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0)
					continue;
				String headers = part.substring(0, split), value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (!name.find())
					continue;
				if (file.find()) {
					uploads.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
					form.put(name.group(1) + ".name", file.group(1));
				} else {
					form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			for (String pair : text.split("&")) {
				int split = pair.indexOf('=');
				if (split > 0)
					form.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static Object answer(String path, Map<String, String> form, Map<String, byte[]> uploads) {
		User me, other;
		switch (path) {
			case "/user/sendAuthcode": {
				String mobile = need(form, "mobile"), code = String.format("%04d", random.nextInt(10000));
				registration(mobile, number(form, "operationType"));
				authcodes.put(mobile, code);
				System.out.println("[backend] auth code for " + mobile + ": " + code);
				return null;
			}
			case "/user/registerByMobile": {
				// operationType 1 registers, 2 sets a new password
				String mobile = need(form, "mobile"), password = need(form, "password");
				me = registration(mobile, number(form, "operationType"));
				if (!need(form, "authcode").equals(authcodes.get(mobile)))
					throw new Fail(WRONG_CODE, "验证码错误");
				authcodes.remove(mobile);
				if (me == null) {
					me = newUser();
					me.mobile = mobile;
					me.loginType = 1;
				}
				me.password = password;
				return login(me, form);
			}
			case "/user/loginByMobile":
				me = byMobile(need(form, "mobile"));
				if (me == null)
					throw new Fail(NOT_FOUND, "用户不存在");
				if (!need(form, "password").equals(me.password))
					throw new Fail(WRONG_PASSWORD, "密码错误");
				me.loginType = number(form, "loginType");
				return login(me, form);
			case "/user/thirdLogin": {
				String third = number(form, "loginType") + ":" + need(form, "thirdOpenId");
				me = users.values().stream().filter(u -> third.equals(u.third)).findFirst().orElse(null);
				if (me == null) {
					me = newUser();
					me.third = third;
					me.loginType = number(form, "loginType");
				}
				return login(me, form);
			}
			case "/user/loginAuto":
				me = me(form);
				me.loginTime = System.currentTimeMillis();
				return hostUser(me);
			case "/user/startApp":
				starts.add(new JSONObject(new HashMap<>(form)));
				try {
					return hostUser(me(form));
				} catch (Fail e) {
					return hostUser(newUser());
				}
			case "/user/rcloudToken":
				return new JSONObject().fluentPut("rcloudToken", me(form).imToken);
			case "/user/logout":
				me = me(form);
				me.token = null;
				return hostUser(me);
			case "/zone/updateUserInfo":
				me = me(form);
				for (String key : new String[]{"nickName", "birthday", "constellation", "userDescript", "headUrl"})
					if (form.containsKey(key))
						me.info.put(key, form.get(key));
				for (String key : new String[]{"sex", "age"})
					if (form.containsKey(key))
						me.info.put(key, number(form, key));
				return hostUser(me);
			case "/zone/uploadVideo": {
				me = me(form);
				JSONObject video = new JSONObject().fluentPut("videoId", ++nextId).fluentPut("userId", me.id)
						.fluentPut("videoUrl", store(form, uploads, "video")).fluentPut("videoPicUrl", store(form, uploads, "videoPic"))
						.fluentPut("uploadTime", System.currentTimeMillis()).fluentPut("videoPlayNum", 0)
						.fluentPut("videoIsCard", card(me) == null ? 1 : 0)
						.fluentPut("topicIds", ids(form.get("topicIds"))).fluentPut("tagIds", ids(form.get("tagIds")));
				videos.add(0, video);
				return new JSONObject().fluentPut("video", video);
			}
			case "/zone/uploadFile":
				me(form);
				return new JSONObject().fluentPut("fileUrl", store(form, uploads, "userFile"));
			case "/zone/deleteVideo":
				me = me(form);
				videos.remove(myVideo(me, form));
				return new JSONObject().fluentPut("userInfo", userInfo(me, me));
			case "/zone/setVideoCard": {
				me = me(form);
				JSONObject video = myVideo(me, form);
				for (JSONObject each : videos)
					if (each.getLongValue("userId") == me.id)
						each.put("videoIsCard", each == video ? 1 : 0);
				return new JSONObject().fluentPut("userInfo", userInfo(me, me));
			}
			case "/location/uploadLocation":
				me = me(form);
				me.longitude = decimal(form, "longitude");
				me.latitude = decimal(form, "latitude");
				me.locationTime = System.currentTimeMillis();
				return new JSONObject().fluentPut("longitude", me.longitude).fluentPut("latitude", me.latitude);
			case "/action/updateLocation": {
				// a change of place: where another user is, over 50 km from the place sent (else such a city), named by its nearest city
				User host = me = me(form);
				double latitude = decimal(form, "latitude"), longitude = decimal(form, "longitude");
				List<double[]> far = users.values().stream().filter(u -> u != host && u.latitude != null).map(u -> new double[]{u.latitude, u.longitude})
						.filter(p -> km(p[0], p[1], latitude, longitude) > 50).collect(Collectors.toList());
				if (far.isEmpty())
					far = CITIES.values().stream().filter(p -> km(p[0], p[1], latitude, longitude) > 50).collect(Collectors.toList());
				double[] place = far.get(random.nextInt(far.size()));
				return new JSONObject().fluentPut("longitude", place[1]).fluentPut("latitude", place[0]).fluentPut("areaName", CITIES.entrySet().stream()
						.min(Comparator.comparingDouble(c -> km(c.getValue()[0], c.getValue()[1], place[0], place[1]))).get().getKey());
			}
			case "/action/likeUser":
				me = me(form);
				other = user(form, "likeUserId");
				if (other.likedBy.add(me.id))
					push(other, "friend", "newLike", new JSONObject().fluentPut("userInfo", userInfo(me, other)));
				return new JSONObject().fluentPut("likeTotalNum", other.likedBy.size());
			case "/action/userInfo":
				me = me(form);
				return new JSONObject().fluentPut("userInfo", userInfo(user(form, "detailUserId"), me));
			case "/action/userVideoList": {
				me = me(form);
				long owner = user(form, "videoUserId").id;
				return page(videos.stream().filter(v -> v.getLongValue("userId") == owner).collect(Collectors.toList()), form, 10, "videos", false);
			}
			case "/action/followUser":
				me = me(form);
				other = user(form, "followUserId");
				if (other == me)
					throw new Fail(BAD_REQUEST, "不能关注自己");
				if (number(form, "relationType") == 1 ? me.follows.add(other.id) : me.follows.remove(other.id))
					push(other, "friend", me.follows.contains(other.id) ? "newFollow" : "canceledFollow", new JSONObject().fluentPut("userInfo", userInfo(me, other)));
				return new JSONObject().fluentPut("userInfo", userInfo(other, me));
			case "/action/reportUser":
				me = me(form);
				reports.add(new JSONObject().fluentPut("userId", me.id).fluentPut("reportUserId", user(form, "reportUserId").id)
						.fluentPut("relationType", number(form, "relationType")).fluentPut("subRelationType", number(form, "subRelationType")));
				return null;
			case "/action/defriendUser":
				me = me(form);
				other = user(form, "defriendUserId");
				if (number(form, "friendType") == 6) {
					me.blocks.add(other.id);
					me.follows.remove(other.id);
					other.follows.remove(me.id);
					push(other, "friend", "defriended", new JSONObject().fluentPut("userInfo", userInfo(me, other)));
				} else {
					me.blocks.remove(other.id);
				}
				return null;
			case "/chat/sendChat": {
				me = me(form);
				other = user(form, "toUserId");
				JSONObject chat = filter(form, number(form, "sendType") == 0 ? need(form, "content") : null)
						.fluentPut("allowSend", other.blocks.contains(me.id) ? 1 : 0).fluentPut("userId", me.id).fluentPut("toUserId", other.id);
				if (number(form, "sendType") != 0)
					chat.fluentPut("videoUrl", store(form, uploads, "video")).put("videoThumUrl", store(form, uploads, "videoThum"));
				chats.add(chat);
				return chat;
			}
			case "/chat/requestCallState": {
				me = me(form);
				other = user(form, "requestUserId");
				long callId = ++nextId;
				calls.put(callId, new JSONObject().fluentPut("callId", callId).fluentPut("userId", me.id).fluentPut("requestUserId", other.id));
				push(other, "chat", "requestCall", new JSONObject().fluentPut("callId", callId).fluentPut("requestUserId", me.id));
				return new JSONObject().fluentPut("callId", callId);
			}
			case "/chat/changeCallType": {
				me = me(form);
				JSONObject call = calls.get((long) number(form, "callId"));
				if (call == null)
					throw new Fail(NOT_FOUND, "通话不存在");
				call.put("changeType", number(form, "changeType"));
				long peer = call.getLongValue("userId") == me.id ? call.getLongValue("requestUserId") : call.getLongValue("userId");
				push(users.get(peer), "chat", "callStatChange", new JSONObject().fluentPut("changeType", number(form, "changeType")).fluentPut("mediaSessionKey", call.get("callId")));
				return null;
			}
			case "/chat/matchCallHangup": {
				me = me(form);
				List<Long> room = rooms.get(need(form, "roomId"));
				boolean partnerLeft = room == null || !room.contains((long) number(form, "matchUserId"));
				leaveRoom(me, need(form, "roomId"));
				return new JSONObject().fluentPut("videoHangupState", partnerLeft ? 1 : 0);
			}
			case "/contact/friendList": {
				User host = me = me(form);
				Map<Integer, List<JSONObject>> byRelation = users.values().stream().filter(u -> u != host).map(u -> userInfo(u, host))
						.collect(Collectors.groupingBy(u -> u.getIntValue("userRelationType")));
				return new JSONObject().fluentPut("follows", byRelation.getOrDefault(1, List.of())).fluentPut("fans", byRelation.getOrDefault(2, List.of()))
						.fluentPut("friends", byRelation.getOrDefault(3, List.of()));
			}
			case "/contact/followList": {
				// the app asks this list from its blacklist screen only: the users the host blocked
				User host = me = me(form);
				return page(me.blocks.stream().map(id -> userInfo(users.get(id), host)).collect(Collectors.toList()), form, Integer.MAX_VALUE, "users", true);
			}
			case "/contact/nearbyUsers": {
				User host = me = me(form);
				if (form.containsKey("longitude")) {
					me.longitude = decimal(form, "longitude");
					me.latitude = decimal(form, "latitude");
					me.locationTime = System.currentTimeMillis();
				}
				int sex = number(form, "filterSex");
				// the next page starts at the distance of the last user the app holds (0 for the first page)
				double from = form.containsKey("maxUserDistance") ? decimal(form, "maxUserDistance") : 0;
				Set<String> seen = new HashSet<>(Arrays.asList(form.getOrDefault("userIds", "").split(",")));
				List<JSONObject> near = users.values().stream()
						.filter(u -> u != host && u.latitude != null && !seen.contains(String.valueOf(u.id)) && !u.blocks.contains(host.id) && !host.blocks.contains(u.id))
						.map(u -> userInfo(u, host))
						.filter(u -> (sex == 0 || u.getIntValue("sex") == sex) && (!u.containsKey("distanceDetail") || u.getDoubleValue("distanceDetail") >= from))
						.sorted(Comparator.comparingDouble((JSONObject u) -> u.getDoubleValue("distanceDetail")).thenComparing(u -> -u.getLongValue("locationTime")))
						.collect(Collectors.toList());
				return page(near, form, PAGE, "users", true);
			}
			case "/contact/searchUsers": {
				User host = me = me(form);
				String keyword = need(form, "keyword").toLowerCase();
				JSONObject found = page(users.values().stream().filter(u -> u != host && (String.valueOf(u.id).equals(keyword)
						|| u.info.getString("nickName") != null && u.info.getString("nickName").toLowerCase().contains(keyword)))
						.map(u -> userInfo(u, host)).collect(Collectors.toList()), form, PAGE, "users", true);
				// recommended: the most liked users the searcher does not follow yet
				return found.fluentPut("list", json(JSON.parseObject(found.getString("list")).fluentPut("recommendUsers", users.values().stream()
						.filter(u -> u != host && !host.follows.contains(u.id)).sorted(Comparator.comparingInt(u -> -u.likedBy.size())).limit(3)
						.map(u -> userInfo(u, host)).collect(Collectors.toList()))));
			}
			case "/contact/hotTopics":
				me(form);
				return new JSONObject().fluentPut("topics", topics.stream()
						.sorted(Comparator.comparingLong(t -> -videos.stream().filter(v -> v.getJSONArray("topicIds").contains(t.getLongValue("topicId"))).count()))
						.collect(Collectors.toList()));
			case "/contact/videosByType": {
				User host = me = me(form);
				String type = need(form, "type");
				long id = form.containsKey("id") ? Long.parseLong(form.get("id")) : 0;
				return page(videos.stream().filter(v -> "newest".equals(type) || v.getJSONArray(type + "Ids") != null && v.getJSONArray(type + "Ids").contains(id))
						.map(v -> new JSONObject().fluentPut("user", userInfo(users.get(v.getLongValue("userId")), host)).fluentPut("video", v))
						.collect(Collectors.toList()), form, PAGE, "videos", true);
			}
			case "/eightMin/enter":
				return EightMin.enter(me(form));
			case "/eightMin/rob":
				return EightMin.rob(me(form), user(form, "robUserId"), need(form, "roomId"));
			case "/eightMin/exitStat":
				me = me(form);
				queue.remove(me.id);
				EightMin.lineup();
				return new JSONObject().fluentPut("exitStat", 1);
			case "/eightMin/roomExitStat":
				leaveRoom(me(form), need(form, "roomId"));
				return new JSONObject().fluentPut("exitStat", 1);
			case "/eightMin/filterIMContent":
				me(form);
				return filter(form, need(form, "content")).fluentPut("allowSend", 0);
			case "/settings/feedback":
				feedbacks.add(new JSONObject().fluentPut("userId", me(form).id).fluentPut("feedbackContent", need(form, "feedbackContent")));
				return null;
			case "/settings/alertSettings":
				me = me(form);
				for (String key : new String[]{"sessionAlert", "followAlert", "likeAlert"})
					me.alerts.put(key, need(form, key));
				return null;
			case "/settings/changePassword":
				me = me(form);
				if (me.password != null && !me.password.equals(need(form, "oldPassword")))
					throw new Fail(WRONG_PASSWORD, "原密码错误");
				me.password = need(form, "newPassword");
				return null;
			case "/settings/appUpdate": {
				String newest = System.getProperty("social.appVersion", "1.0");
				boolean newer = compareVersions(newest, need(form, "softVer")) > 0;
				return new JSONObject().fluentPut("hasUpdate", newer).fluentPut("softVer", newest).fluentPut("mustUpdate", false)
						.fluentPut("softUrl", newer ? base + "/files/social-" + newest + ".apk" : null).fluentPut("description", newer ? "新版本 " + newest : null);
			}
			default:
				throw new Fail(NOT_FOUND, "接口不存在: " + path);
		}
	}

	static String json(Object value) {
		return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
	}

	static String need(Map<String, String> form, String key) {
		String value = form.get(key);
		if (value == null || value.isEmpty() || value.equals("null"))
			throw new Fail(BAD_REQUEST, "缺少参数 " + key);
		return value;
	}

	static int number(Map<String, String> form, String key) {
		try {
			return form.containsKey(key) ? Integer.parseInt(form.get(key)) : 0;
		} catch (NumberFormatException e) {
			throw new Fail(BAD_REQUEST, "参数错误 " + key);
		}
	}

	static double decimal(Map<String, String> form, String key) {
		try {
			return Double.parseDouble(need(form, key));
		} catch (NumberFormatException e) {
			throw new Fail(BAD_REQUEST, "参数错误 " + key);
		}
	}

	static List<Long> ids(String list) {
		List<Long> ids = new ArrayList<>();
		if (list != null)
			for (String id : list.split(","))
				if (id.trim().matches("\\d+"))
					ids.add(Long.parseLong(id.trim()));
		return ids;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int difference = (i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0) - (i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
			if (difference != 0)
				return difference;
		}
		return 0;
	}

	/** The signed-in user the form names with userId and userToken. */
	static User me(Map<String, String> form) {
		User user = users.get((long) number(form, "userId"));
		if (user == null || user.token == null || !user.token.equals(form.get("userToken")))
			throw new Fail(BAD_TOKEN, "登录已失效，请重新登录");
		return user;
	}

	static User user(Map<String, String> form, String key) {
		User user = users.get((long) number(form, key));
		if (user == null)
			throw new Fail(NOT_FOUND, "用户不存在");
		return user;
	}

	static User byMobile(String mobile) {
		return users.values().stream().filter(u -> mobile.equals(u.mobile)).findFirst().orElse(null);
	}

	/** The user of a mobile for a password reset (type 2), none for a registration. */
	static User registration(String mobile, int operationType) {
		User user = byMobile(mobile);
		if (operationType == 2 && user == null)
			throw new Fail(NOT_FOUND, "该手机号未注册");
		if (operationType != 2 && user != null)
			throw new Fail(EXISTS, "该手机号已注册");
		return user;
	}

	static User newUser() {
		User user = new User();
		user.id = ++nextId;
		user.token = newToken();
		user.imToken = newToken();
		users.put(user.id, user);
		return user;
	}

	static String newToken() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	/** A new session: a new token, and a system kick for a session of the same user on another device. */
	static JSONObject login(User user, Map<String, String> form) {
		user.token = newToken();
		user.loginTime = System.currentTimeMillis();
		if (user.imei != null && !user.imei.equals(form.get("imei")))
			push(user, "system", "kick", new JSONObject().fluentPut("reason", "您的账号已在其他设备登录"));
		user.imei = form.get("imei");
		return hostUser(user);
	}

	static JSONObject hostUser(User user) {
		JSONObject info = userInfo(user, null);
		return new JSONObject().fluentPut("userId", user.id).fluentPut("userToken", user.token).fluentPut("userInfo", info)
				.fluentPut("isInfoFull", info.getString("nickName") != null && info.getIntValue("sex") != 0 ? 1 : 0)
				.fluentPut("timestamp", user.loginTime).fluentPut("mobile", user.mobile).fluentPut("loginType", user.loginType)
				.fluentPut("obvalinUser", new JSONObject().fluentPut("obvalinNumber", user.id).fluentPut("obvalinPwd", "pwd" + user.id));
	}

	/** A user's profile as viewer sees it: relation (1 following, 2 fan, 3 friend, 4 blocked), like and distance. */
	static JSONObject userInfo(User user, User viewer) {
		JSONObject info = new JSONObject(new LinkedHashMap<>(user.info)).fluentPut("userId", user.id).fluentPut("likeTotalNum", user.likedBy.size())
				.fluentPut("videoCard", card(user)).fluentPut("locationTime", user.locationTime);
		if (viewer != null && viewer != user) {
			boolean follows = viewer.follows.contains(user.id), fan = user.follows.contains(viewer.id);
			info.fluentPut("userRelationType", viewer.blocks.contains(user.id) ? 4 : follows && fan ? 3 : follows ? 1 : fan ? 2 : 0)
					.put("hasLike", user.likedBy.contains(viewer.id));
			if (user.latitude != null && viewer.latitude != null) {
				double km = km(user.latitude, user.longitude, viewer.latitude, viewer.longitude);
				info.fluentPut("distanceDetail", km).put("locationDistance", String.format("%.2fkm", km));
			}
		}
		return info;
	}

	/** Great-circle distance in km. */
	static double km(double latitude1, double longitude1, double latitude2, double longitude2) {
		double a = Math.pow(Math.sin(Math.toRadians(latitude1 - latitude2) / 2), 2) + Math.cos(Math.toRadians(latitude1))
				* Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(Math.toRadians(longitude1 - longitude2) / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	static JSONObject card(User user) {
		return videos.stream().filter(v -> v.getLongValue("userId") == user.id && v.getIntValue("videoIsCard") == 1).findFirst().orElse(null);
	}

	static JSONObject myVideo(User me, Map<String, String> form) {
		long id = Long.parseLong(need(form, "videoId"));
		return videos.stream().filter(v -> v.getLongValue("videoId") == id && v.getLongValue("userId") == me.id).findFirst()
				.orElseThrow(() -> new Fail(NOT_FOUND, "视频不存在"));
	}

	/** Keeps an uploaded file and answers the URL it is served at. */
	static String store(Map<String, String> form, Map<String, byte[]> uploads, String key) {
		if (!uploads.containsKey(key))
			throw new Fail(BAD_REQUEST, "缺少文件 " + key);
		String name = ++nextId + "-" + form.get(key + ".name").replaceAll("[^\\w.-]", "_");
		files.put(name, uploads.get(key));
		return base + "/files/" + name;
	}

	/** A plain PNG of one colour. */
	static byte[] png(int rgb) {
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** The page from the form's begin; wrapped as the list endpoints send it ({list: "{key: [...]}", begin, isFinish}) or plain. */
	static JSONObject page(List<JSONObject> all, Map<String, String> form, int size, String key, boolean wrapped) {
		int begin = Math.min(Math.max(number(form, "begin"), 0), all.size()), end = (int) Math.min((long) begin + size, all.size());
		JSONObject list = new JSONObject().fluentPut(key, all.subList(begin, end));
		if (!wrapped)
			return list.fluentPut("begin", end).fluentPut("finish", end == all.size());
		return new JSONObject().fluentPut("list", json(list)).fluentPut("begin", end).fluentPut("isFinish", end == all.size());
	}

	/** The chat filter: masks the words of social.sensitive. */
	static JSONObject filter(Map<String, String> form, String content) {
		boolean sensitive = false;
		if (content != null)
			for (String word : System.getProperty("social.sensitive", "").split(","))
				if (!word.isEmpty() && content.contains(word)) {
					sensitive = true;
					content = content.replace(word, "*".repeat(word.length()));
				}
		return new JSONObject().fluentPut("messageId", ++nextId).fluentPut("hasSensitive", sensitive ? 1 : 0).fluentPut("content", content);
	}

	static void leaveRoom(User user, String roomId) {
		List<Long> room = rooms.get(roomId);
		if (room == null || !room.remove(user.id))
			return;
		for (long id : room)
			push(users.get(id), "eightmin", "exitRoom", new JSONObject().fluentPut("userId", user.id).fluentPut("matchStat", 0)
					.fluentPut("remainMatchNo", users.get(id).remainMatch));
		if (room.isEmpty()) {
			rooms.remove(roomId);
			roomStarts.remove(roomId);
		}
	}

	/** Sends a push the app's receive dispatch handles; a kick only reaches a session online now, other pushes wait for an offline user. */
	static void push(User to, String module, String function, JSONObject content) {
		boolean kick = "kick".equals(function);
		String message = new JSONObject().fluentPut("pushModule", module).fluentPut("pushFunction", function)
				.fluentPut("content", json(content)).fluentPut("timestamp", kick ? to.loginTime : System.currentTimeMillis()).toJSONString();
		if (afterAnswer.get() != null)
			afterAnswer.get().add(() -> Relay.push(to.id, message, !kick));
		else
			Relay.push(to.id, message, !kick);
	}

	static synchronized void tick() {
		long now = System.currentTimeMillis();
		for (String roomId : new ArrayList<>(rooms.keySet()))
			if (now - roomStarts.get(roomId) >= EIGHT_MINUTES)
				for (long id : new ArrayList<>(rooms.get(roomId))) {
					push(users.get(id), "eightmin", "roomKickOut", new JSONObject().fluentPut("kickReason", 1).fluentPut("remainMatchNo", users.get(id).remainMatch));
					leaveRoom(users.get(id), roomId);
				}
		if (!EightMin.open() && !queue.isEmpty()) {
			for (long id : queue)
				push(users.get(id), "eightmin", "actEnd", new JSONObject());
			queue.clear();
		}
	}

	/** The eight-minute activity: a queue during the activity hours, a man and a woman matched into a room of eight minutes. */
	static class EightMin {
		static long[] hours() {
			String[] range = System.getProperty("social.eightmin", "0-24").split("-");
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			return new long[]{day.getTimeInMillis() + Long.parseLong(range[0]) * 3600000, day.getTimeInMillis() + Long.parseLong(range[1]) * 3600000};
		}

		static boolean open() {
			long[] hours = hours();
			return System.currentTimeMillis() >= hours[0] && System.currentTimeMillis() < hours[1];
		}

		static JSONObject enter(User me) {
			// the app counts the queue's pushes only once it has the answer (activityStat)
			afterAnswer.set(new ArrayList<>());
			JSONObject answer = new JSONObject().fluentPut("chatRoomId", LOBBY);
			if (!open()) {
				long[] hours = hours();
				push(me, "eightmin", "unStart", new JSONObject().fluentPut("startTime", hours[0]).fluentPut("endTime", hours[1]));
				return answer.fluentPut("activityStat", 0).fluentPut("activityMessage", "活动未开始");
			}
			long day = hours()[0];
			if (me.matchDay != day) {
				me.matchDay = day;
				me.remainMatch = me.info.getIntValue("sex") == 2 ? 10 : 3;
			}
			if (me.remainMatch > 0 && !queue.contains(me.id) && rooms.values().stream().noneMatch(r -> r.contains(me.id)))
				queue.add(me.id);
			for (List<Long> pair; (pair = couple()).size() == 2; ) {
				queue.removeAll(pair);
				String roomId = String.valueOf(++nextId);
				rooms.put(roomId, pair);
				roomStarts.put(roomId, System.currentTimeMillis());
				for (long id : pair) {
					User user = users.get(id);
					user.remainMatch--;
					push(user, "eightmin", "matched", new JSONObject().fluentPut("roomId", roomId).fluentPut("videoInitUserId", pair.get(0))
							.fluentPut("users", pair.stream().map(other -> userInfo(users.get(other), user)).collect(Collectors.toList())));
				}
			}
			lineup();
			if (me.remainMatch <= 0)
				push(me, "eightmin", "lineuping", new JSONObject().fluentPut("lineNum", 0).fluentPut("remainMatchNo", 0));
			return answer.fluentPut("activityStat", 1).fluentPut("activityMessage", "活动进行中");
		}

		/** The first in the queue and the first after it of the other sex (a woman is sex 2). */
		static List<Long> couple() {
			List<Long> pair = new ArrayList<>();
			for (long id : queue)
				if (pair.isEmpty() || pair.size() == 1 && (users.get(id).info.getIntValue("sex") == 2) != (users.get(pair.get(0)).info.getIntValue("sex") == 2))
					pair.add(id);
			return pair;
		}

		static void lineup() {
			for (int i = 0; i < queue.size(); i++)
				push(users.get(queue.get(i)), "eightmin", "lineuping", new JSONObject().fluentPut("lineNum", i + 1).fluentPut("remainMatchNo", users.get(queue.get(i)).remainMatch));
		}

		static JSONObject rob(User me, User robbed, String roomId) {
			List<Long> room = rooms.get(roomId);
			if (room == null || !room.contains(me.id))
				throw new Fail(NOT_FOUND, "房间不存在");
			boolean success = room.contains(robbed.id) && robbed != me;
			long callId = ++nextId;
			if (success)
				push(robbed, "eightmin", "robResult", new JSONObject().fluentPut("userId", me.id).fluentPut("robStat", 1));
			return new JSONObject().fluentPut("userId", robbed.id).fluentPut("robStat", success ? 1 : 0).fluentPut("matchStat", success ? 1 : 0)
					.fluentPut("callId", String.valueOf(callId)).fluentPut("matchUsers", room.stream().map(id -> new JSONObject().fluentPut("userId", id)
							.fluentPut("matchStat", success && (id == me.id || id == robbed.id) ? 1 : 0).fluentPut("callId", String.valueOf(callId))).collect(Collectors.toList()));
		}
	}
}
