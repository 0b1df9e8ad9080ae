/*
 * End-to-end chat tests that run the real activities against the backend and the IM relay. A
 * second user, Peer, is played by the test itself through HTTP form posts and a line-based JSON
 * socket to the relay. register creates an account on the server, and logIn walks the launcher
 * screens up to a home screen whose IM service is authenticated; each test then exchanges pushes
 * between the two users. Pushes travel as FaceMessage wrappers holding module, function and
 * content, base64-encoded on the relay socket. end() clears the manager singletons so each test
 * builds fresh ones.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.chat.ChatManager;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.im.message.FaceMessage;
import cn.lanrabex.social.library.DataCenter.im.message.FaceMessageContent;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.library.download.DownloadMgr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.RongIMClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** The chat jobs with a second user who is driven through the server's HTTP API and the IM relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatJobsTest.SilentMicrophone.class)
public class ChatJobsTest extends FeedJobs {

	/** The other user: signed in on the server and on the relay with its own socket. */
	static class Peer {
		/**
		 * id is 0 until register sets it, and logIn sets it again from the account the app signed
		 * in with.
		 */
		long id;
		/**
		 * token signs every form post; imToken is the relay token, presented once in connect.
		 */
		String mobile, token, imToken;
		BufferedReader in;
		PrintWriter out;

		void connect() throws Exception {
			String[] im = System.getProperty("social.im", "127.0.0.1:18081").split(":");
			Socket socket = new Socket(im[0], Integer.parseInt(im[1]));
			// Reads block for at most 3 s, so a silent relay shows up as a SocketTimeoutException
			// rather than a hung test.
			socket.setSoTimeout(3000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Auto-flush sends each println at once, which the line protocol depends on.
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			// The token must be the first line; the relay's one answer line is read and dropped
			// before any send or receive.
			out.println(new JSONObject().fluentPut("token", imToken));
			in.readLine();
		}

		/** Sends a push as the app's clients do: a FaceMessage holding module, function and content. */
		void send(long to, String module, String function, Object content) {
			FaceMessageContent wrapper = new FaceMessageContent();
			wrapper.setPushModule(module);
			wrapper.setPushFunction(function);
			// The content is JSON text inside the wrapper, so a receiver has to parse it twice, as
			// receive does.
			wrapper.setContent(JSON.toJSONString(content));
			// A private send to the user id given as a string and tagged GD:FaceMsg; the encoded
			// FaceMessage goes in as base64 because the socket carries text lines.
			out.println(new JSONObject().fluentPut("op", "send").fluentPut("type", "PRIVATE").fluentPut("target", String.valueOf(to)).fluentPut("tag", "GD:FaceMsg")
					.fluentPut("data", Base64.getEncoder().encodeToString(new FaceMessage(JSON.toJSONString(wrapper)).encode())));
		}

		/** The content of the next message the relay delivers. */
		JSONObject receive() throws Exception {
			while (true) {
				// Waiting until input is ready before readLine keeps the 3 s socket timeout from
				// firing while the app is still busy. The IOException becomes an AssertionError
				// because the supplier cannot throw checked exceptions.
				LoginPagesTest.await(() -> {
					try {
						return in.ready();
					} catch (java.io.IOException e) {
						throw new AssertionError(e);
					}
				});
				JSONObject line = JSON.parseObject(in.readLine());
				// Lines whose op is not "msg" are skipped. A message is unwrapped in three layers:
				// base64 to FaceMessage bytes, the message's content to the wrapper JSON, and the
				// wrapper's content string to the object returned.
				if ("msg".equals(line.getString("op")))
					return JSON.parseObject(JSON.parseObject(new FaceMessage(Base64.getDecoder().decode(line.getString("data"))).getContent()).getString("content"));
			}
		}

		byte[] get(String url) throws Exception {
			// Fetches a URL without signing in; used to compare an uploaded file with the app's
			// cached copy.
			return new URL(url).openStream().readAllBytes();
		}

		/** A form post to the backend as this user. */
		JSONObject post(String path, String... form) throws Exception {
			// Every post starts with id and token, so before registration the body begins
			// "userId=0&userToken=null". form holds name/value pairs, and an odd count throws on
			// form[i + 1].
			StringBuilder body = new StringBuilder("userId=" + id + "&userToken=" + token);
			for (int i = 0; i < form.length; i += 2)
				body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
			HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("social.server") + path).openConnection();
			http.setDoOutput(true);
			try (OutputStream stream = http.getOutputStream()) {
				stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject reply = JSON.parseObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// The envelope carries content as a JSON string; it is parsed in place so callers can
			// use getJSONObject on it.
			return reply.fluentPut("content", JSON.parse(reply.getString("content")));
		}

		UserInfo userInfo() {
			// Just enough of a user to open a chat with this peer: its id and the nickname "Peer"
			// plus the id.
			UserInfo user = new UserInfo();
			user.setUserId(id);
			user.setNickName("Peer" + id);
			return user;
		}
	}

	/** Registers a user on the server with a nickname, as another device does. */
	static Peer register(String nickName) throws Exception {
		Peer peer = new Peer();
		// An 11-digit mobile that differs between calls with high likelihood, e.g. 13600000000 +
		// 12345678 gives 13612345678.
		peer.mobile = String.valueOf(13600000000L + System.nanoTime() % 100000000L);
		// The code is requested first, and the registration below then passes Backend.authcode for
		// this mobile.
		peer.post("/user/sendAuthcode", "mobile", peer.mobile, "operationType", "1");
		JSONObject user = peer.post("/user/registerByMobile", "mobile", peer.mobile, "password", "secret1", "operationType", "1",
				"authcode", Backend.authcode(peer.mobile), "imei", "other").getJSONObject("content");
		peer.id = user.getLongValue("userId");
		peer.token = user.getString("userToken");
		// Setting the nickname lets the host's conversation list show it, e.g. "Bob" in the
		// messages test.
		peer.post("/zone/updateUserInfo", "nickName", nickName, "sex", "1");
		peer.imToken = peer.post("/user/rcloudToken").getJSONObject("content").getString("rcloudToken");
		return peer;
	}

	/** From the launcher: splash, the login page with the mobile, and the home screen it opens, signed in on the IM relay. */
	static ActivityController<HomepageActivity> logIn(Peer user) throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash screen starts the login page on its own, so the test waits for that intent
		// and builds the page from it.
		LoginPagesTest.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
		LoginVideoPlayingActivity login = Robolectric.buildActivity(LoginVideoPlayingActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		// showLoginSecond switches to the mobile and password form, which is filled only after its
		// animation has settled on that step.
		login.showLoginSecond();
		LoginPagesTest.await(() -> login.currentStep == LoginVideoPlayingActivity.MODE_FIRST_PAGE && !login.isAnimating);
		((EditText) login.findViewById(R.id.login_mobile)).setText(user.mobile);
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		LoginPagesTest.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		ActivityController<HomepageActivity> home = Robolectric.buildActivity(HomepageActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		// Returning only after the IM service has signed in makes sure a test's first push has
		// somewhere to go.
		waitFor(() -> XmppServiceImpl.getInstance(login, "").isAuthenticated());
		user.id = AccountManager.getInstance(login).getHostUserId();
		return home;
	}

	/** Idles the main looper until the condition holds or 10 s pass. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to three rounds of await, each checking the condition first, so a slow condition gets
		// three await timeouts before the caller's next step.
		for (int i = 0; i < 3 && !condition.getAsBoolean(); i++)
			LoginPagesTest.await(condition);
	}

	/** Also drops the managers that hold the test's application, for the next test of the class. */
	@After
	public void end() {
		LoginPagesTest.reset();
		// Each of these classes keeps its singleton in a static field named instance; setting it
		// to null makes the next test build one around its own application.
		for (Class<?> manager : new Class<?>[]{ContactManager.class, ChatManager.class, SettingsManager.class, DownloadMgr.class})
			ReflectionHelpers.setStaticField(manager, "instance", null);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first with children in order; the view itself counts, and null means nothing under
		// it matched.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void messagesTabShowsConversationsUpdatedLiveAndOpensChatAndContacts() throws Exception {
		Peer peer = register("Bob"), host = register("Ann");
		peer.connect();
		ActivityController<HomepageActivity> controller = logIn(host);
		HomepageActivity home = controller.get();
		// The list exists only once the tab's page has been built, so the test waits for it.
		home.findViewById(R.id.tab3).performClick();
		waitFor(() -> home.findViewById(R.id.messageList) != null);
		ListView messages = (ListView) home.findViewById(R.id.messageList);
		peer.send(host.id, "chat", "sendIMContent", new JSONObject().fluentPut("sendType", 0).fluentPut("content", "你好"));
		peer.send(host.id, "chat", "sendIMContent", new JSONObject().fluentPut("sendType", 0).fluentPut("content", "在吗"));
		// Two rows are expected, with Bob's second; the wait covers both pushes arriving, the
		// unread count reaching 2 and the nickname being loaded.
		waitFor(() -> messages.getChildCount() == 2 && "2".equals(text(messages.getChildAt(1), R.id.unread_message)) && "Bob".equals(text(messages.getChildAt(1), R.id.name)));
		// The row shows the latest of the two messages.
		assertEquals("在吗", text(messages.getChildAt(1), R.id.info));
		// Clicking position 1 opens the conversation, and its intent carries the peer's UserInfo.
		messages.performItemClick(messages.getChildAt(1), 1, 1);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(peer.id, ((UserInfo) open.getSerializableExtra("userInfo")).getUserId());
		Robolectric.buildActivity(ChatMainActivity.class, open).setup();
		// After the chat has been opened, pausing and resuming the home screen reloads the list
		// and hides the unread badge.
		controller.pause().resume();
		waitFor(() -> messages.getChildAt(1).findViewById(R.id.unread_message).getVisibility() == View.GONE);
		assertEquals(View.GONE, messages.getChildAt(1).findViewById(R.id.unread_message).getVisibility());
		home.findViewById(R.id.message_contact).performClick();
		assertEquals(ContactActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chatWithTextEmojiPagingResendAndDraft() throws Exception {
		// Sets the sensitive-word list to 坏, so the text typed below has to be sent with that
		// character replaced by *.
		System.setProperty("social.sensitive", "坏");
		Peer peer = register("Bob"), host = register("Ann");
		peer.connect();
		logIn(host);
		// 25 older messages, more than one page: the chat opens on the newest 20, and a refresh
		// brings in the other 5.
		for (int i = 1; i <= 25; i++)
			peer.send(host.id, "chat", "sendIMContent", new JSONObject().fluentPut("sendType", 0).fluentPut("content", "旧" + i));
		waitFor(() -> FaceMessageDatabaseHelper.getHelper(context).querySendIMPushContents(host.id, peer.id).size() == 25);
		Video video = new Video();
		video.setVideoId(7);
		video.setVideoPicUrl(System.getProperty("social.server") + "/files/7.jpg");
		video.setVideoUrl(System.getProperty("social.server") + "/files/7.mp4");
		// Opening with a video extra adds a footer to the list; the first send carries the video
		// under ref.refData.video, and the footer is gone afterwards.
		Intent intent = new Intent(context, ChatMainActivity.class).putExtra("userInfo", peer.userInfo()).putExtra("video", video).putExtra("from", 99);
		ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, intent).setup().get();
		ListView list = chat.getMessageList();
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(20, chat.messageData.size());
		// Pull-to-refresh loads the older page, after which the oldest message comes first.
		chat.refreshView.animateToRefresh();
		LoginPagesTest.await(() -> chat.messageData.size() == 25);
		assertEquals("旧1", chat.messageData.get(0).getContent());

		chat.findViewById(R.id.chat_icon_smile).performClick();
		LoginPagesTest.await(() -> chat.findViewById(R.id.expression_view).isShown());
		GridView emoji = find(chat.findViewById(R.id.expression_view), GridView.class);
		// Clicking the first emoji cell with a null view inserts it into the input, so once three
		// characters are appended the text is longer than 3.
		emoji.performItemClick(null, 0, 0);
		chat.inputEdit.append("你好坏");
		String typed = chat.inputEdit.getText().toString();
		assertTrue(typed.length() > 3);
		chat.findViewById(R.id.chat_send_message).performClick();
		JSONObject sent = peer.receive();
		assertEquals(typed.replace("坏", "*"), sent.getString("content"));
		assertEquals(video.getVideoId(), sent.getJSONObject("ref").getJSONObject("refData").getJSONObject("video").getIntValue("videoId"));
		// The last message's delivery state becomes 1 once it has been sent.
		LoginPagesTest.await(() -> chat.messageData.get(chat.messageData.size() - 1).getDeliveryState() == 1);
		assertEquals(0, list.getFooterViewsCount());

		// A message that arrives while the chat is open is appended live.
		peer.send(host.id, "chat", "sendIMContent", new JSONObject().fluentPut("sendType", 0).fluentPut("content", "在吗"));
		LoginPagesTest.await(() -> "在吗".equals(chat.messageData.get(chat.messageData.size() - 1).getContent()));

		// the IM connection drops: the message fails; after reconnecting, its menu resends it
		ReflectionHelpers.<RongIMClient>getField(XmppServiceImpl.getInstance(context, ""), "mRongIMClient").disconnect();
		chat.inputEdit.setText("hi");
		chat.findViewById(R.id.chat_send_message).performClick();
		// The message just sent is the last one, and its state becomes 3 once the send fails on
		// the dropped connection.
		SendIMPushContent failed = chat.messageData.get(chat.messageData.size() - 1);
		LoginPagesTest.await(() -> failed.getDeliveryState() == 3);
		// Login() reconnects, and the resend is tried only after authentication.
		XmppServiceImpl.getInstance(context, "").Login();
		LoginPagesTest.await(() -> XmppServiceImpl.getInstance(context, "").isAuthenticated());
		// Clicking the failed message's bubble opens a sheet dialog whose first item resends it.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tv_chatcontent).performClick();
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sheetList);
		menu.performItemClick(null, 0, 0);
		assertEquals("hi", peer.receive().getString("content"));

		// Text left in the input when back is pressed is saved as a draft and restored when the
		// same conversation opens again.
		chat.inputEdit.setText("草稿");
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
		ChatMainActivity again = Robolectric.buildActivity(ChatMainActivity.class, new Intent(context, ChatMainActivity.class).putExtra("userInfo", peer.userInfo())).setup().get();
		assertEquals("草稿", again.inputEdit.getText().toString());
	}

	@Test
	public void messageSentWhileTheRelayIsDownReachesThePeerWhenItIsBack() throws Exception {
		Peer peer = register("Bob"), host = register("Ann");
		logIn(host);
		ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, new Intent(context, ChatMainActivity.class).putExtra("userInfo", peer.userInfo())).setup().get();
		// The relay goes down, and the client must lose its authentication before the send.
		Backend.relay(false);
		waitFor(() -> !XmppServiceImpl.getInstance(context, "").isAuthenticated());
		chat.inputEdit.setText("hi");
		chat.findViewById(R.id.chat_send_message).performClick();
		SendIMPushContent kept = chat.messageData.get(chat.messageData.size() - 1);
		// With no relay, the message is kept with state 4 instead of being sent.
		waitFor(() -> kept.getDeliveryState() == 4);
		Backend.relay(true);
		// The peer connects only after the relay is back, so receiving "hi" shows the app sent the
		// kept message after reconnecting; its state then becomes 1.
		peer.connect();
		assertEquals("hi", peer.receive().getString("content"));
		waitFor(() -> chat.messageData.get(chat.messageData.size() - 1).getDeliveryState() == 1);
		assertEquals(1, chat.messageData.get(chat.messageData.size() - 1).getDeliveryState());
	}

	/** A microphone without Robolectric's AudioRecord shadow (whose minimum buffer ignores the channel count): its natives answer 0, it records silence. */
	@Implements(AudioRecord.class)
	public static class SilentMicrophone {
	}

	/** A back and a front camera. */
	static void cameras() {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// facing equals id, so per Camera.CameraInfo's constants camera 0 faces back and
			// camera 1 faces front.
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	@Test
	public void shortVideoRecordedWithFilterIsUploadedSentAndPlayedFromTheOtherSide() throws Exception {
		Peer peer = register("Bob"), host = register("Ann");
		peer.connect();
		logIn(host);
		cameras();
		ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, new Intent(context, ChatMainActivity.class).putExtra("userInfo", peer.userInfo())).setup().get();
		waitFor(() -> chat.findViewById(R.id.chat_mode_text) != null);
		// This opens the short-video recorder for a result.
		chat.findViewById(R.id.chat_mode_text).performClick();
		ShadowActivity.IntentForResult recording = shadowOf(chat).getNextStartedActivityForResult();
		RecordShortVideoActivity record = Robolectric.buildActivity(RecordShortVideoActivity.class, recording.intent).setup().get();
		// The filter picked on the filter screen is passed back to the recorder and must set
		// selectedFilter above 0.
		record.findViewById(R.id.record_short_video_colorfilter_btn).performClick();
		ShadowActivity.IntentForResult filtering = shadowOf(record).getNextStartedActivityForResult();
		ColorFilterView filters = Robolectric.buildActivity(ColorFilterView.class, filtering.intent).setup().get();
		filters.findViewById(R.id.color_filter_top_middle).performClick();
		shadowOf(record).receiveResult(filtering.intent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
		waitFor(() -> ReflectionHelpers.<Integer>getField(record, "selectedFilter") > 0);

		Object camera = ReflectionHelpers.getField(ReflectionHelpers.getField(record, "cameraPreview"), "camera");
		// One preview frame in YUV 4:2:0 layout, width × height × 3 / 2 bytes long (e.g. 640×480
		// gives 460800); its bytes stay zero.
		byte[] frame = new byte[ReflectionHelpers.<Integer>getField(camera, "width") * ReflectionHelpers.<Integer>getField(camera, "height") * 3 / 2];
		ShadowCamera device = shadowOf(ReflectionHelpers.<Camera>getField(camera, "camera"));
		String videoPath = ReflectionHelpers.getField(record, "videoPath");
		// the platform's thumbnail reader: the clip's size and length, and its middle frame
		ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// Frames at 0, 1 and 2 seconds, given in microseconds as getFrameAtTime expects.
		for (long time : new long[]{0, 1000000, 2000000})
			ShadowMediaMetadataRetriever.addFrame(videoPath, time, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		View button = record.findViewById(R.id.record_short_video_record);
		// One frame arrives before the press; the discard test below presses with none.
		device.invokePreviewCallback(frame);
		// The button is held for about 2.5 s while a frame is fed every 30 ms, roughly 80 frames
		// in all, before it is released.
		record.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10000, 0));
		for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(30))
			device.invokePreviewCallback(frame);
		record.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10000, 0));
		// Releasing finishes the recorder with a result whose mp4file is a non-empty file.
		waitFor(record::isFinishing);
		Intent clip = shadowOf(record).getResultIntent();
		assertTrue(new File(clip.getStringExtra("mp4file")).length() > 0);
		shadowOf(chat).receiveResult(recording.intent, Activity.RESULT_OK, clip);

		// Handing the clip to the chat uploads it and sends sendType 1 with video_url and
		// videoThumUrl; the peer's download must match the app's cached file in length.
		JSONObject sent = peer.receive();
		assertEquals(1, sent.getIntValue("sendType"));
		String url = sent.getString("video_url");
		assertTrue(url.startsWith(System.getProperty("social.server")) && sent.getString("videoThumUrl").startsWith("http"));
		assertEquals(new File(FileManager.getInstance().getVideoDir(), FileManager.toCacheFileName(url)).length(), peer.get(url).length);

		// the other side sends it back: the chat downloads and plays it
		new File(FileManager.getInstance().getVideoDir(), FileManager.toCacheFileName(url)).delete();
		peer.send(host.id, "chat", "sendIMContent", sent);
		ListView list = chat.getMessageList();
		waitFor(() -> chat.messageData.size() == 2 && list.getChildCount() == 2);
		// Drains every started intent so that the next one seen is the player.
		while (shadowOf(chat).getNextStartedActivity() != null)
			;
		// Registers free space for the video directory's parent, so the download finds room.
		ShadowStatFs.registerStats(new File(FileManager.getInstance().getVideoDir()).getParentFile(), 100000, 50000, 50000);
		list.getChildAt(1).findViewById(R.id.chat_msg_short_video).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent play = shadowOf(chat).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player is given a path to a file that exists, so the download finished before
		// launch.
		assertTrue(new File(play.getStringExtra("videoPath")).exists());
		Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
	}

	@Test
	public void takeSlidOffTheRecordButtonBeforeTheFirstFrameIsDiscarded() throws Exception {
		cameras();
		RecordShortVideoActivity record = Robolectric.buildActivity(RecordShortVideoActivity.class).setup().get();
		View button = record.findViewById(R.id.record_short_video_record);
		// A press on the button, then a move and release far above it before any preview frame:
		// nothing is recorded, and the recorder stays open.
		record.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		record.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, -10000, 0));
		record.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, -10000, 0));
		assertFalse(record.isFinishing());
	}

	@Test
	public void cameraOpensAgainWhenTheRecorderIsLeftAndResumedAfterAFilterWasPicked() throws Exception {
		cameras();
		ActivityController<RecordShortVideoActivity> controller = Robolectric.buildActivity(RecordShortVideoActivity.class).setup();
		RecordShortVideoActivity record = controller.get();
		record.findViewById(R.id.record_short_video_colorfilter_btn).performClick();
		ShadowActivity.IntentForResult filtering = shadowOf(record).getNextStartedActivityForResult();
		// The filter result arrives while the recorder is paused, as it does when coming back from
		// the filter screen.
		controller.pause();
		shadowOf(record).receiveResult(filtering.intent, Activity.RESULT_OK, new Intent().putExtra("select", 1));
		controller.resume();
		// Idling for a second lets delayed camera work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the home key and back: the camera closed on pause opens again
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// cameraPreview is set again after the second pause and resume.
		assertNotNull(ReflectionHelpers.getField(record, "cameraPreview"));
	}
}
