/*
 * Exercises the eight-minute room's screens while other users, each an Other, register over HTTP
 * form posts and join IM relay room "8" through a socket that carries one JSON object per line.
 * enter registers the host through AccountManager, waits for XMPP authentication and builds the
 * home screen; reenter then goes home → profile → room and waits until the host shows in the
 * relay's room. lobby and queue read Backend's static state by reflection, and end clears that
 * state and the EightMinManager singleton so one test's queue cannot leak into the next. Chat text
 * travels Base64-encoded inside a FaceMessage that wraps two levels of JSON; say builds it and
 * heard takes it apart.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.eightmin.EightMinManager;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinExitRoom;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinRobResult;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinRoomKickOut;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.im.message.FaceMessage;
import cn.lanrabex.social.library.bean.EightMinsChatBean;
import cn.lanrabex.social.library.bean.UserInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** The eight-minute room's jobs through its screens, with other users queued on the stand-in backend and its IM relay. */
@RunWith(RobolectricTestRunner.class)
public class EightMinsJobsTest extends FeedJobs {

	/** Another user of the stand-in server: its form posts and its IM relay connection. */
	static class Other {
		long id;
		String token;
		PrintWriter im;
		BufferedReader in;

		Other(String nickName, int sex) throws Exception {
			// The 136 prefix plus a value below 100000000 gives an 11-digit number (nanoTime %
			// 100000000 = 12345678 → 13612345678) that never meets the host's 135 range.
			String mobile = String.valueOf(13600000000L + System.nanoTime() % 100000000L);
			post("/user/sendAuthcode", "mobile", mobile, "operationType", "1");
			// Until id and token are set below, post sends userId=0 and userToken=null; the
			// registration reply supplies both for every later call.
			JSONObject host = post("/user/registerByMobile", "mobile", mobile, "password", "secret1", "authcode", Backend.authcode(mobile), "operationType", "1");
			id = host.getLongValue("userId");
			token = host.getString("userToken");
			post("/zone/updateUserInfo", "nickName", nickName, "sex", String.valueOf(sex));
			String[] address = System.getProperty("social.im", "127.0.0.1:18081").split(":");
			Socket socket = new Socket(address[0], Integer.parseInt(address[1]));
			// A 5-second read timeout makes readLine in heard throw instead of blocking for ever.
			socket.setSoTimeout(5000);
			// Autoflush makes each println go out at once.
			im = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// The first line authenticates with the rcloudToken; its reply is read and dropped
			// before the join line is sent.
			im.println(new JSONObject().fluentPut("token", post("/user/rcloudToken").getString("rcloudToken")));
			in.readLine();
			im.println(new JSONObject().fluentPut("op", "join").fluentPut("room", "8"));
		}

		JSONObject post(String path, String... pairs) throws Exception {
			// Every form starts with ver, userId and userToken; pairs alternate name, value, with
			// only the values URL-encoded, so an odd count throws on pairs[i + 1].
			StringBuilder form = new StringBuilder("ver=1&userId=" + id + "&userToken=" + token);
			for (int i = 0; i < pairs.length; i += 2)
				form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("social.server", "http://127.0.0.1:18080") + path).openConnection();
			// Turning on output makes the request a POST with the form as its body.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject reply = JSON.parseObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// Any stat other than 200 fails the test with the server's message as its text.
			assertEquals(reply.getString("message"), 200, reply.getIntValue("stat"));
			// content arrives as a JSON string, so it is parsed a second time; a reply without it
			// gives null.
			return reply.getString("content") == null ? null : JSON.parseObject(reply.getString("content"));
		}

		/** The text of the next room chat message from a user. */
		String heard(long from) throws Exception {
			// Skips every line that is not a msg op from the sender; when the stream ends,
			// readLine gives null, fastjson parses that to null and the method returns null.
			for (JSONObject line; (line = JSON.parseObject(in.readLine())) != null; )
				if ("msg".equals(line.getString("op")) && String.valueOf(from).equals(line.getString("sender")))
					return JSON.parseObject(JSON.parseObject(new FaceMessage(Base64.getDecoder().decode(line.getString("data"))).getContent()).getString("content")).getString("content");
			return null;
		}

		/** Says something in the room chat the way the app sends it. */
		void say(String text) {
			// The inner object carries userId, the nickname "U" + id and the text; it is embedded
			// as a string in the eightmin/roomChat envelope, which heard unwraps in the reverse
			// order.
			String content = new JSONObject().fluentPut("pushModule", "eightmin").fluentPut("pushFunction", "roomChat")
					.fluentPut("content", new JSONObject().fluentPut("userId", id).fluentPut("nickName", "U" + id).fluentPut("content", text).toJSONString()).toJSONString();
			im.println(new JSONObject().fluentPut("op", "send").fluentPut("type", "CHATROOM").fluentPut("target", "8").fluentPut("tag", "GD:FaceMsg")
					.fluentPut("data", Base64.getEncoder().encodeToString(new FaceMessage(content).encode())));
		}
	}

	@After
	public void end() {
		// Clears LoginPagesTest's state, the EightMinManager singleton and Backend's queue after
		// each test.
		LoginPagesTest.reset();
		ReflectionHelpers.setStaticField(EightMinManager.class, "instance", null);
		queue().clear();
	}

	/**
	 * Set by enter and reused by reenter, so reenter only works after enter has run.
	 */
	HomepageActivity home;

	/** Registers the host (a man) through the app, then opens the room from the home screen. */
	EightMinsMainActivity enter() throws Exception {
		AccountManager accounts = AccountManager.getInstance(context);
		String mobile = String.valueOf(13500000000L + System.nanoTime() % 100000000L);
		// Asks for a code and registers through the app's own HTTP layer, reading the code back
		// from Backend.
		call(r -> accounts.loginHttp.requestAuthcode(mobile, 1, r));
		call(r -> accounts.loginHttp.registerByMobile(1, mobile, "secret1", Backend.authcode(mobile), "imei", r));
		UserInfo info = accounts.getHostUser().getUserInfo();
		info.setNickName("我");
		info.setSex(1);
		info.setHeadUrl("http://127.0.0.1/me.jpg");
		call(r -> accounts.zoneHttp.updateHostUserInfo(info, r));
		// Waits for the XMPP session to authenticate before the home screen is built.
		LoginPagesTest.await(() -> XmppServiceImpl.getInstance(context, "").isAuthenticated());
		home = Robolectric.buildActivity(HomepageActivity.class, new Intent(context, HomepageActivity.class)).setup().get();
		return reenter();
	}

	/** The home screen's 8分钟 control: the profile screen it opens, saved, opens the room. */
	EightMinsMainActivity reenter() throws Exception {
		home.findViewById(R.id.homepage_eight_mins).performClick();
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, started(UserProfileActivity.class)).setup().get();
		// Saving the profile is what opens the room; the method returns once the relay lists the
		// host in room "8".
		profile.findViewById(R.id.my_profile_complete_bn).performClick();
		EightMinsMainActivity room = Robolectric.buildActivity(EightMinsMainActivity.class, started(EightMinsMainActivity.class)).setup().get();
		LoginPagesTest.await(() -> lobby().contains(AccountManager.getInstance(context).getHostUserId()));
		return room;
	}

	static Set<Long> lobby() {
		// The relay class is loaded by name through Backend's class loader; its static chatRooms
		// map holds each room's member ids.
		return ReflectionHelpers.<Map<String, Set<Long>>>getStaticField(ReflectionHelpers.loadClass(Backend.class.getClassLoader(), "stubs.backend.Relay"), "chatRooms").get("8");
	}

	static List<Long> queue() {
		return ReflectionHelpers.getStaticField(Backend.class, "queue");
	}

	@Test
	public void enterTheQueueSeeItsPlaceAndLeave() throws Exception {
		Other a = new Other("A", 1), b = new Other("B", 1);
		a.post("/eightMin/enter");
		b.post("/eightMin/enter");
		EightMinsMainActivity room = enter();
		long host = AccountManager.getInstance(context).getHostUserId();
		// A and B entered before the host, so the queue runs A, B, host.
		assertEquals(List.of(a.id, b.id, host), queue());
		TextView title = (TextView) room.findViewById(R.id.title), timesLeft = (TextView) room.findViewById(R.id.eight_min_face_times_left);
		// W's entry is followed by the title showing the host's place, two ahead, and the same
		// text is added as the last line of the lines list.
		new Other("W", 2).post("/eightMin/enter");
		LoginPagesTest.await(() -> title.getText().toString().equals("等待中,你前面有2人排队"));
		assertEquals("等待中,你前面有2人排队", title.getText().toString());
		assertEquals("剩3次视频机会", timesLeft.getText().toString());
		ListView lines = (ListView) room.findViewById(R.id.eight_min_lines);
		assertEquals("等待中,你前面有2人排队", lines.getAdapter().getItem(lines.getAdapter().getCount() - 1));
		room.findViewById(R.id.chat_icon_image_filter).performClick();
		assertEquals(ColorFilterView.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());

		// the activity's end: the chances left go and the queue empties
		System.setProperty("social.eightmin", "0-0");
		ReflectionHelpers.callStaticMethod(Backend.class, "tick");
		System.clearProperty("social.eightmin");
		LoginPagesTest.await(() -> timesLeft.getVisibility() == View.GONE);
		assertEquals(View.GONE, timesLeft.getVisibility());
		assertTrue(queue().isEmpty());

		room.findViewById(R.id.btn_back).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sheetList)).performItemClick(null, 0, 0);
		LoginPagesTest.await(room::isFinishing);
		assertTrue(room.isFinishing());
		LoginPagesTest.await(() -> !lobby().contains(host));
		assertTrue(!lobby().contains(host));

		// in again from home: the queue's push after the answer shows the place
		TextView again = (TextView) reenter().findViewById(R.id.title);
		LoginPagesTest.await(() -> again.getText().toString().equals("等待中,你前面有1人排队"));
		assertEquals("等待中,你前面有1人排队", again.getText().toString());
	}

	@Test
	public void roomChatGoesThroughTheFilterAndShowsTheOthers() throws Exception {
		// Registers "坏蛋" as the word to filter: " 你是坏蛋 " is trimmed to "你是坏蛋" and its two filtered
		// characters become "**", giving "你是**".
		System.setProperty("social.sensitive", "坏蛋");
		Other a = new Other("A", 1);
		EightMinsMainActivity room = enter();
		long host = AccountManager.getInstance(context).getHostUserId();
		((ViewPager) room.findViewById(R.id.pager)).setCurrentItem(1);
		room.findViewById(R.id.chat_input_text).performClick();
		((EditText) room.findViewById(R.id.chat_input_text_content)).setText(" 你是坏蛋 ");
		room.findViewById(R.id.chat_send_message).performClick();
		ListView messages = (ListView) room.findViewById(R.id.chat_message_list);
		LoginPagesTest.await(() -> messages.getAdapter().getCount() == 1);
		EightMinsChatBean mine = (EightMinsChatBean) messages.getAdapter().getItem(0);
		assertEquals("你是**", mine.getContent());
		// Direction 1 marks the host's own message and 0 one from another user.
		assertEquals(1, mine.getDirection());
		assertEquals("", ((EditText) room.findViewById(R.id.chat_input_text_content)).getText().toString());
		// A hears "你是**" over the relay, so the text is filtered before it is sent.
		assertEquals("你是**", a.heard(host));

		a.say("你好");
		LoginPagesTest.await(() -> messages.getAdapter().getCount() == 2);
		EightMinsChatBean theirs = (EightMinsChatBean) messages.getAdapter().getItem(1);
		assertEquals("你好", theirs.getContent());
		assertEquals(a.id, theirs.getUserId());
		assertEquals(0, theirs.getDirection());
	}

	@Test
	public void aMatchOpensTheMateScreenThenTheRoomCall() throws Exception {
		EightMinsMainActivity room = enter();
		long host = AccountManager.getInstance(context).getHostUserId();
		LoginPagesTest.await(() -> room.cameraPreview != null);
		// Reaches the android.hardware.Camera two fields deep, cameraPreview.camera.camera, to
		// feed a frame.
		Object camera = ReflectionHelpers.getField(ReflectionHelpers.getField(room.cameraPreview, "camera"), "camera");
		// 320 * 240 * 3 / 2 = 115200 bytes, the size of one 320x240 YUV 4:2:0 frame; with a frame
		// delivered the room has a bitmap to hand over (getBitmap2 below).
		shadowOf((android.hardware.Camera) camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		Other w = new Other("W", 2);
		// W's entry makes the match: the room finishes and starts the mate screen with host first
		// and W second, the host as videoInitUserId, and the pair stored under roomId in Backend's
		// rooms.
		w.post("/eightMin/enter");
		LoginPagesTest.await(room::isFinishing);
		Intent mate = shadowOf(room).getNextStartedActivity();
		assertEquals(EightMinsUserMateActivity.class.getName(), mate.getComponent().getClassName());
		assertTrue(room.getBitmap2() != null);
		List<UserInfo> users = (List<UserInfo>) mate.getSerializableExtra("userInfo");
		assertEquals(List.of(host, w.id), List.of(users.get(0).getUserId(), users.get(1).getUserId()));
		assertEquals(host, mate.getLongExtra("videoInitUserId", 0));
		String roomId = mate.getStringExtra("roomId");
		assertEquals(List.of(host, w.id), ReflectionHelpers.<Map<String, List<Long>>>getStaticField(Backend.class, "rooms").get(roomId));

		EightMinsUserMateActivity screen = Robolectric.buildActivity(EightMinsUserMateActivity.class, mate).setup().get();
		// Moves the main looper two seconds on so the mate screen's delayed start of the call
		// screen runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent call = shadowOf(screen).getNextStartedActivity();
		// The call screen is matched by class name, and its extras must carry W, chatVideoType 2
		// and the same roomId.
		assertEquals("cn.lanrabex.social.ui.Activity.VideoChatMain", call.getComponent().getClassName());
		assertEquals(w.id, ((UserInfo) call.getSerializableExtra("userInfo")).getUserId());
		assertEquals(2, call.getIntExtra("chatVideoType", 0));
		assertEquals(roomId, call.getStringExtra("roomId"));

		// the room's pushes reach the app's event bus, where the room call takes them: a rob, the partner leaving, the eight minutes' end
		RoomEvents events = new RoomEvents();
		EventBus.getDefault().register(events);
		w.post("/eightMin/rob", "robUserId", String.valueOf(host), "roomId", roomId);
		w.post("/eightMin/roomExitStat", "roomId", roomId);
		// Backdates the room's start to 0 before the tick, which must end the room and bring the
		// third event, "kicked".
		ReflectionHelpers.<Map<String, Long>>getStaticField(Backend.class, "roomStarts").put(roomId, 0L);
		ReflectionHelpers.callStaticMethod(Backend.class, "tick");
		LoginPagesTest.await(() -> events.seen.size() == 3);
		// Unregistering stops later tests' room pushes from reaching this recorder.
		EventBus.getDefault().unregister(events);
		assertEquals(List.of(w.id + " robbed 1", "left", "kicked"), events.seen);
	}

	/**
	 * Records the three room events in arrival order through onEventMainThread handlers, one per
	 * event type.
	 */
	public static class RoomEvents {
		final List<String> seen = new ArrayList<>();

		public void onEventMainThread(EventBusMsgEightMinRobResult event) {
			// Stores the robbing user's id and robStat, so W's rob reads "<W's id> robbed 1".
			seen.add(event.getContent().getUserId() + " robbed " + event.getContent().getRobStat());
		}

		public void onEventMainThread(EventBusMsgEightMinExitRoom event) {
			seen.add("left");
		}

		public void onEventMainThread(EventBusMsgEightMinRoomKickOut event) {
			seen.add("kicked");
		}
	}
}
