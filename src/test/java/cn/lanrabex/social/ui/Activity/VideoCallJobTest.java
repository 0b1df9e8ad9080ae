package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.account.AccountManagerTest;
import cn.lanrabex.social.library.bean.UserInfo;

import com.dalnetix.broker.handler.PresenceRequest;
import com.dalnetix.client.AllStarClient;
import com.dalnetix.client.AllStarClientTest;
import com.obvalin.teatalkavsdk.AVControl;
import com.obvalin.teatalkavsdk.SDKApp;
import com.obvalin.webrtc.UdpMediaSocket;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;
import stubs.cin.CinServer;

/**
 * The video call: user A is the app (its call SDK logged on to the CIN stand-in with the account A
 * logged in with); user B is the project's own CIN client (AllStarClient): the SDK keeps one
 * logged-on user per process, and the app has no screen that answers an invite (nothing calls
 * AVControl.accept or refuse). The SDK's core service is bound for real, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.backend")
public class VideoCallJobTest {

	/** B's next callback of that name, the app's main looper running meanwhile */
	static String next(BlockingQueue<String> events, String name) throws InterruptedException {
		String[] found = new String[1];
		AccountManagerTest.await(() -> {
			for (String e; found[0] == null && (e = events.poll()) != null; )
				if (e.startsWith(name)) found[0] = e;
			return found[0] != null;
		});
		return found[0];
	}

	/** The key of B's next invite, once A's call SDK waits for the answer */
	static String invited(BlockingQueue<String> callee) throws InterruptedException {
		String key = next(callee, "onAvInvited").split("[\\[, \\]]+")[1];
		AccountManagerTest.await(() -> "INVITING".equals(ReflectionHelpers.getField(AVControl.inst(), "m_cur_state")));
		return key;
	}

	static ActivityController<VideoChatMain> opened;

	/** Clicks the face-time mode's call and opens the screen it starts for result 2 */
	static VideoChatMain call(ChatMainActivity chat) {
		if (opened != null)
			opened.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		chat.findViewById(R.id.chat_mode_face_time_text).performClick();
		ShadowActivity.IntentForResult call = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(2, call.requestCode);
		return (opened = Robolectric.buildActivity(VideoChatMain.class, call.intent).setup()).get();
	}

	/** Hands the screen's result back to the chat; the text of the chat's last message */
	static String returnTo(ChatMainActivity chat, VideoChatMain screen) {
		shadowOf(chat).receiveResult(new Intent(chat, VideoChatMain.class), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return chat.messageData.get(chat.messageData.size() - 1).getContent();
	}

	@Test
	public void callAcceptedThenHungUpCallRefusedAndRoomCall() throws Exception {
		Backend.start();
		CinServer cin = CinServer.start(CinServer.PORT, CinServer.HTTP_PORT);
		LoginPagesTest.wifi();
		Application app = RuntimeEnvironment.getApplication();

		// B's login logs the SDK on with its call account (ObvalinUser); the logout logs it off
		UserInfo bob = AccountManagerTest.register(AccountManager.getInstance(app), "13900000022").getUserInfo();
		AccountManagerTest.await(() -> cin.getUsers().size() == 1 && SDKApp.app().is_logined());
		AccountManager.getInstance(app).loginHttp.logout2();
		AccountManagerTest.await(() -> cin.getUsers().isEmpty());
		long ann = AccountManagerTest.register(AccountManager.getInstance(app), "13900000021").getUserId();
		AccountManagerTest.await(() -> cin.getUsers().size() == 1 && SDKApp.app().is_logined());

		BlockingQueue<String> callee = new LinkedBlockingQueue<String>(), results = new LinkedBlockingQueue<String>();
		String gateway = "127.0.0.1:" + cin.getHttpPort();
		long bobCin = AllStarClientTest.checkPwd(gateway, String.valueOf(bob.getUserId()), results), annCin = AllStarClientTest.checkPwd(gateway, String.valueOf(ann), results);
		AllStarClient b = AllStarClientTest.logOn(cin.getPort(), bobCin, callee);
		PresenceRequest answer = new PresenceRequest();
		answer.init(b, AllStarClientTest.recorder(PresenceRequest.PresenceCallback.class, results));

		// A calls B from the chat's face-time mode; B is invited, accepts, and A sees B's video and the timer
		ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, new Intent(app, ChatMainActivity.class).putExtra("userInfo", bob)).setup().get();
		((ViewPager) chat.findViewById(R.id.pager)).setCurrentItem(2);
		VideoChatMain screen = call(chat);
		String key = invited(callee);
		answer.sendRequest(PresenceRequest.buildLookupRequest(key));
		FrameLayout remote = (FrameLayout) screen.findViewById(R.id.background_camera_surfaceview);
		AccountManagerTest.await(() -> remote.getChildCount() == 1 && screen.timerText != null);
		assertTrue(screen.timerView.isShown());
		assertEquals(screen.timerText, screen.timerView.getText().toString());
		assertEquals("挂断", ((TextView) screen.findViewById(R.id.video_chat_text)).getText());
		boolean front = AVControl.inst().is_front_cmera(key);
		screen.findViewById(R.id.chat_icon_camera_switch).performClick();
		assertEquals(!front, AVControl.inst().is_front_cmera(key));
		// the camera's frames pass the call's colour filter; the filter button opens its picker
		assertTrue(ReflectionHelpers.getField(screen, "colorFilter") != null);
		screen.findViewById(R.id.chat_icon_image_filter).performClick();
		ShadowActivity.IntentForResult filter = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ColorFilterView.class.getName() + " 1", filter.intent.getComponent().getClassName() + " " + filter.requestCode);
		// A hangs up: B's client hears A leave, A's screen closes, the record and the chat tell the call's length
		screen.findViewById(R.id.video_chat_text).performClick();
		assertEquals("onMemberKicked [" + key + ", " + annCin + ", 0]", next(callee, "onMemberKicked"));
		assertTrue(screen.isFinishing());
		assertEquals("通话时长" + screen.timerText, returnTo(chat, screen));
		AccountManagerTest.await(() -> Backend.calls().get((long) screen.callId).getIntValue("changeType") == 3);

		// A calls again, B refuses: A is told, and the screen closes after the tip
		VideoChatMain refused = call(chat);
		key = invited(callee);
		answer.sendRequest(PresenceRequest.buildFlagRequest(key, true));
		AccountManagerTest.await(() -> refused.chatState == 6);
		assertEquals(app.getString(R.string.video_chat_friend_refuse_info), ((TextView) refused.findViewById(R.id.video_chat_state_info)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(refused.isFinishing());
		assertEquals("对方已拒绝", returnTo(chat, refused));
		AccountManagerTest.await(() -> Backend.calls().get((long) refused.callId).getIntValue("changeType") == 2);

		// The eight-minute room's call (type 2) from the mate screen: B accepts, then hangs up, and A leaves the room
		List<UserInfo> pair = List.of(AccountManager.getInstance(app).getHostUser().getUserInfo(), bob);
		ReflectionHelpers.<Map<String, List<Long>>>getStaticField(Backend.class, "rooms").put("9", new ArrayList<Long>(List.of(ann, bob.getUserId())));
		EightMinsUserMateActivity mate = Robolectric.buildActivity(EightMinsUserMateActivity.class,
				new Intent(app, EightMinsUserMateActivity.class).putExtra("userInfo", new ArrayList<UserInfo>(pair)).putExtra("roomId", "9")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		opened.destroy();
		VideoChatMain room = (opened = Robolectric.buildActivity(VideoChatMain.class, shadowOf(mate).getNextStartedActivity()).setup()).get();
		key = invited(callee);
		answer.sendRequest(PresenceRequest.buildLookupRequest(key));
		AccountManagerTest.await(() -> ((FrameLayout) room.findViewById(R.id.background_camera_surfaceview)).getChildCount() == 1);
		answer.sendRequest(PresenceRequest.buildFlagRequest(key, true));
		AccountManagerTest.await(() -> room.chatState == 8);
		AccountManagerTest.await(() -> List.of(bob.getUserId()).equals(ReflectionHelpers.<Map<String, List<Long>>>getStaticField(Backend.class, "rooms").get("9")));
		b.stopTask(false);
		cin.close();
	}

	/** A call's media channel listens to the orientation sensor and holds its UDP socket only while it runs */
	@Test
	public void mediaChannelStopReleasesSensorAndSocket() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Constructor<?> make = Class.forName("com.obvalin.teatalkavsdk.AVChannel").getDeclaredConstructor(
				Context.class, String.class, int.class, String.class, Long.class, AVControl.AVDelegate.class);
		make.setAccessible(true);
		Object channel = make.newInstance(app, "k1", 1, "127.0.0.1:0", 1L, null);
		ReflectionHelpers.callInstanceMethod(channel, "start");
		UdpMediaSocket socket = ReflectionHelpers.getField(channel, "audioSocket");
		assertTrue(socket.isOpen());
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		ReflectionHelpers.callInstanceMethod(channel, "stop");
		assertFalse(socket.isOpen());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
