/*
 * Runs each settings job from a new registration and login, reading the static fields of Backend
 * as the server's state. register creates an account through AccountManager's HTTP calls and logs
 * it out again. zone then logs the last registered mobile in on the login screen and opens the
 * zone tab, and settings opens the settings screen from there. open clicks a view, checks which
 * activity the click started and builds it from that intent. start brings up the backend and Wi-Fi
 * before each test, and end resets shared static state afterwards so the next test gets new
 * instances.
 */
package cn.lanrabex.social.ui.Activity;

import static cn.lanrabex.social.ui.Activity.FeedJobs.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.DownloadManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.CommonCache;
import cn.lanrabex.social.library.DataCenter.chat.ChatManager;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.eightmin.EightMinManager;
import cn.lanrabex.social.library.DataCenter.database.DraftDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImSendOrRev;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.DataCenter.service.XmppService;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.bean.MyDraft;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.widget.GAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** The settings jobs, each from the program's start (log in, my zone, settings) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * The Robolectric application, passed to every manager the tests create.
	 */
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Mobile number of the account that register created last; zone registers the host after any
	 * other user, so its login uses the host's number.
	 */
	String mobile;

	@Before
	public void start() throws Exception {
		// Started before each test, ahead of any screen or HTTP call that needs it.
		Backend.start();
		LoginPagesTest.wifi();
		// the version the manifest names, as a device reports it (Robolectric leaves it null)
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
	}

	@After
	public void end() {
		LoginPagesTest.reset();
		// singletons that keep this test's application
		for (Class<?> manager : new Class<?>[]{SettingsManager.class, CommonCache.class, ContactManager.class, ChatManager.class, EightMinManager.class})
			ReflectionHelpers.setStaticField(manager, "instance", null);
		// Clears the static update-in-progress flag that the update test waits on, so no later
		// test starts with it set.
		ReflectionHelpers.setStaticField(UIUtil.class, "updating", false);
		// The default bus is reset along with the singletons, since its subscribers belong to this
		// test's screens.
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
	}

	/** Registers a user with a full profile through the app and returns its id. */
	long register(String nickName) throws Exception {
		AccountManager accounts = AccountManager.getInstance(context);
		// An 11-digit number that changes with each call: nanoTime % 100000000 = 12345678 gives
		// 13612345678, so repeated registrations seldom collide.
		mobile = String.valueOf(13600000000L + System.nanoTime() % 100000000L);
		// The authcode requested here is read back from Backend.authcode and used to register with
		// password secret1 and this device's id.
		call(r -> accounts.loginHttp.requestAuthcode(mobile, 1, r));
		call(r -> accounts.loginHttp.registerByMobile(1, mobile, "secret1", Backend.authcode(mobile), DeviceInfo.getDeviceUniqueId(context), r));
		UserInfo info = accounts.getHostUser().getUserInfo();
		info.setNickName(nickName);
		info.setSex(1);
		// The nickname and sex are set on the host's profile and sent to the server while still
		// logged in.
		call(r -> accounts.zoneHttp.updateHostUserInfo(info, r));
		long id = accounts.getHostUserId();
		// Logged out so that the later login goes through the login screen.
		accounts.loginHttp.logout2();
		return id;
	}

	/** Logs in on the login screen and returns the screen it starts, if any. */
	Intent login(String mobile, String password) throws Exception {
		LoginVideoPlayingActivity login = Robolectric.buildActivity(LoginVideoPlayingActivity.class).setup().get();
		// Typing waits until the first-page step is reached and no animation runs.
		login.showLoginSecond();
		LoginPagesTest.await(() -> login.currentStep == LoginVideoPlayingActivity.MODE_FIRST_PAGE && !login.isAnimating);
		((EditText) login.findViewById(R.id.login_mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Waits for the screen that a successful login starts; its intent is returned so the
		// caller can build that screen with the same extras.
		LoginPagesTest.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Clicks the view and opens the screen it starts. */
	<T extends Activity> T open(Activity from, int id, Class<T> type) throws Exception {
		// The assertion fails the test if the click started a different screen, and building from
		// the intent passes its extras on.
		from.findViewById(id).performClick();
		LoginPagesTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The program's start: log in, my zone. */
	Activity zone() throws Exception {
		// register overwrites mobile, so the login below uses this host's number.
		register("我");
		Activity home = Robolectric.buildActivity(HomepageActivity.class, login(mobile, "secret1")).setup().get();
		home.findViewById(R.id.tab4).performClick();
		// Idles the main looper so that the work posted by the tab switch runs before the caller
		// looks at the zone.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	SettingMainActivity settings() throws Exception {
		return open(zone(), R.id.user_space_top_set, SettingMainActivity.class);
	}

	static Object server(String field) {
		// Reads a static field of Backend, the server-side state the assertions compare with.
		return ReflectionHelpers.getStaticField(Backend.class, field);
	}

	static Object onServer(long user, String field) {
		// users maps user ids to records, and the named field of the record for the given id is
		// read by reflection.
		return ReflectionHelpers.getField(((Map<Long, Object>) server("users")).get(user), field);
	}

	Object hostOnServer(String field) {
		return onServer(AccountManager.getInstance(context).getHostUserId(), field);
	}

	/** Whether a view of the window (or a message shown on it) holds the text. */
	static boolean shows(View view, String text) {
		// Matches the whole text exactly, not a substring; groups are searched depth first, and
		// the first hit ends the search.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Whether the screen shows the message within 9 s (a message waits for the one before it to go). */
	static boolean shown(Activity activity, String text) throws InterruptedException {
		// At most three waits, ending early once the text is found; the last check gives the
		// answer.
		for (int i = 0; i < 3 && !shows(activity.getWindow().getDecorView(), text); i++)
			LoginPagesTest.await(() -> shows(activity.getWindow().getDecorView(), text));
		return shows(activity.getWindow().getDecorView(), text);
	}

	@Test
	public void remindersAreStoredAndSentAndOpeningSendsNothingAndNotificationsFollowThem() throws Exception {
		// Registered before settings, because mobile must end up as the host's number.
		long friend = register("她");
		ReminderActivity reminders = open(settings(), R.id.setting_message, ReminderActivity.class);
		Robolectric.buildService(XmppService.class).create();
		SendIMPushContent message = new SendIMPushContent();
		message.setTargetUserId(friend);
		message.setContent("你好");
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With session alerts on, the first message must give exactly one notification, which is
		// then cleared for the next check.
		EventBus.getDefault().post(new EventBusMsgImSendOrRev(message));
		LoginPagesTest.await(() -> shadowOf(notifications).size() == 1);
		assertEquals(1, shadowOf(notifications).size());
		notifications.cancelAll();
		Map<String, String> alerts = (Map<String, String>) hostOnServer("alerts");
		// Waits for alerts to fill and expects the wait to run out, so opening the reminder screen
		// must have sent nothing to the server.
		LoginPagesTest.await(() -> !alerts.isEmpty());
		assertTrue(alerts.isEmpty());
		reminders.findViewById(R.id.new_chat).performClick();
		// Switching new chat off sends sessionAlert 0 and leaves followAlert at 1.
		LoginPagesTest.await(() -> "0".equals(alerts.get("sessionAlert")));
		assertEquals("1", alerts.get("followAlert"));
		assertFalse(SettingsManager.getInstance(context).isSessionAlertEnabled());
		EventBus.getDefault().post(new EventBusMsgImSendOrRev(message));
		// The same kind of wait, for a notification that must not come now that session alerts are
		// off.
		LoginPagesTest.await(() -> shadowOf(notifications).size() > 0);
		assertEquals(0, shadowOf(notifications).size());
		// Turning the overall switch off also unchecks new_fun and disables both notify and like
		// alerts.
		reminders.findViewById(R.id.new_message).performClick();
		assertFalse(((ToggleButton) reminders.findViewById(R.id.new_fun)).isChecked());
		assertFalse(SettingsManager.getInstance(context).isNotifyEnabled());
		assertFalse(SettingsManager.getInstance(context).isLikeAlertEnabled());
		// A rebuilt screen must show the stored state.
		reminders = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		assertFalse(((ToggleButton) reminders.findViewById(R.id.new_message)).isChecked());
	}

	@Test
	public void autoPlayChoiceIsStoredAndFollowed() throws Exception {
		SettingMainActivity settings = settings();
		// The default choice text, with auto-play on, before anything is chosen.
		assertEquals("仅Wi-Fi环境", ((TextView) settings.findViewById(R.id.setting_video_text)).getText().toString());
		assertTrue(SettingsManager.getInstance(context).shouldAutoPlay());
		VideoPlaySettingActivity video = open(settings, R.id.setting_video, VideoPlaySettingActivity.class);
		video.findViewById(R.id.video_play_close).performClick();
		assertEquals(View.VISIBLE, video.findViewById(R.id.play_close_icon).getVisibility());
		assertFalse(SettingsManager.getInstance(context).shouldAutoPlay());
		// onResume is called by hand so the main settings screen reads the choice again.
		settings.onResume();
		assertEquals("关闭自动播放", ((TextView) settings.findViewById(R.id.setting_video_text)).getText().toString());
		video.findViewById(R.id.video_play_always).performClick();
		// The always option stores auto-play type 1.
		assertEquals(1, SettingsManager.getInstance(context).getAutoPlayType());
	}

	@Test
	public void settingsRestoredAfterTheProcessWasGoneShowTheMobileLogin() throws Exception {
		zone();
		// a new process: the account is in the database, no manager holds it yet
		AccountManager.clearInstance();
		SettingMainActivity settings = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		// The number shown is the one CommonUtils.maskPhone gives for the host's mobile.
		assertEquals(CommonUtils.maskPhone(mobile), ((TextView) settings.findViewById(R.id.account_mobile)).getText().toString());
	}

	@Test
	public void passwordChangeRefusesAWrongOldPasswordAndTheNewOneLogsIn() throws Exception {
		PasswordSettingActivity password = open(settings(), R.id.setting_login_password, PasswordSettingActivity.class);
		((EditText) password.findViewById(R.id.old_password)).setText("secret1");
		((EditText) password.findViewById(R.id.new_password)).setText("12345");
		// With the five-character new password, the save button stays unclickable.
		assertFalse(password.saveButton.isClickable());
		((EditText) password.findViewById(R.id.old_password)).setText("wrong1");
		((EditText) password.findViewById(R.id.new_password)).setText("secret2");
		password.findViewById(R.id.save_button).performClick();
		// After a wrong old password, the message is shown and the server still holds secret1.
		assertTrue(shown(password, "原密码错误"));
		assertEquals("secret1", hostOnServer("password"));
		((EditText) password.findViewById(R.id.old_password)).setText("secret1");
		password.findViewById(R.id.save_button).performClick();
		LoginPagesTest.await(() -> "secret2".equals(hostOnServer("password")));
		assertTrue(shown(password, "密码修改成功"));
		AccountManager accounts = AccountManager.getInstance(context);
		String device = DeviceInfo.getDeviceUniqueId(context);
		// call turns the refused login into an AssertionError carrying the server's message, so
		// the old password must now fail.
		assertEquals("密码错误", assertThrows(AssertionError.class, () -> call(r -> accounts.loginHttp.loginByMobile(1, mobile, "secret1", device, r))).getMessage());
		// The new password logs in as the same user id.
		assertEquals(accounts.getHostUserId(), ((HostUser) call(r -> accounts.loginHttp.loginByMobile(1, mobile, "secret2", device, r))).getUserId());
	}

	@Test
	public void feedbackReachesTheServerWithoutEmojiAndAnEmptyOneIsRefused() throws Exception {
		FeedbackActivity feedback = open(settings(), R.id.setting_feedback, FeedbackActivity.class);
		// Send stays disabled while the input is empty.
		assertFalse(feedback.findViewById(R.id.send_feedback).isEnabled());
		// The text ends with the surrogate pair for U+1F600, which must not reach the server.
		feedback.contentInput.setText("很好用\uD83D\uDE00");
		assertTrue(feedback.findViewById(R.id.send_feedback).isEnabled());
		feedback.findViewById(R.id.send_feedback).performClick();
		// The list is read before the activity finishes and is checked afterwards; its last entry
		// is this test's feedback.
		List<Map<String, Object>> feedbacks = (List<Map<String, Object>>) server("feedbacks");
		LoginPagesTest.await(feedback::isFinishing);
		assertEquals("很好用", feedbacks.get(feedbacks.size() - 1).get("feedbackContent"));
	}

	@Test
	public void blockedUsersAreListedOpenTheirZoneAndAreUnblockedBySwipe() throws Exception {
		// Registered before settings, so mobile ends up as the host's number.
		long blocked = register("坏人");
		SettingMainActivity settings = settings();
		// Sent once the host is logged in by settings, and before the list opens so that the list
		// loads it from the server.
		call(r -> AccountManager.getInstance(context).actionHttp.updateFriendType(blocked, 6, r));
		BlackListActivity black = open(settings, R.id.setting_black_contact, BlackListActivity.class);
		ListView list = (ListView) black.findViewById(R.id.messageList);
		LoginPagesTest.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(shows(list, "坏人"));
		// A row click starts the user's zone with a UserInfo passed as a serializable extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent zone = shadowOf(black).getNextStartedActivity();
		assertEquals(UserZoneActivity.class.getName(), zone.getComponent().getClassName());
		assertEquals(blocked, ((UserInfo) zone.getSerializableExtra("userInfo")).getUserId());
		// The row's delete button is clicked directly; it must empty the list and the host's
		// blocks set on the server.
		list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
		LoginPagesTest.await(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(((Set<Long>) hostOnServer("blocks")).isEmpty());
	}

	@Test
	public void cacheSizeIsShownAndClearEmptiesIt() throws Exception {
		File video = new File(FileManager.getInstance().getVideoDir(), "cached.mp4");
		// 1536 × 1024 bytes is 1.5 × 1048576, shown as 1.5 MB; the file is written before settings
		// opens so the size counts it.
		Files.write(video.toPath(), new byte[1536 * 1024]);
		SettingMainActivity settings = settings();
		TextView size = (TextView) settings.findViewById(R.id.setting_cache_size);
		// The size is filled in later, so the test first waits for any text.
		LoginPagesTest.await(() -> size.getText().length() > 0);
		assertEquals("1.5 MB", size.getText().toString());
		settings.findViewById(R.id.setting_clear_buffer).performClick();
		LoginPagesTest.await(() -> size.getText().toString().equals("0 MB"));
		assertEquals("0 MB", size.getText().toString());
		assertFalse(video.exists());
	}

	@Test
	public void updateCheckOffersTheDownloadOfANewerVersionAndSaysTheSameIsCurrent() throws Exception {
		SettingMainActivity settings = settings();
		// Waits until the static update flag clears, so the click below starts a check of its own.
		LoginPagesTest.await(() -> !(Boolean) ReflectionHelpers.getStaticField(UIUtil.class, "updating"));
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.version_id)).getText().toString());
		// The version the check finds follows this system property, as the 1.1 in the dialog
		// shows.
		System.setProperty("social.appVersion", "1.1");
		settings.findViewById(R.id.setting_check_version).performClick();
		LoginPagesTest.await(() -> ShadowDialog.getLatestDialog() instanceof GAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(shows(offer.getWindow().getDecorView(), "版本1.1"));
		offer.findViewById(R.id.button_ok).performClick();
		// The OK button must queue a DownloadManager request for the 1.1 APK.
		DownloadManager.Request download = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertTrue(shadowOf(download).getUri().toString().endsWith("/files/social-1.1.apk"));
		// Set back to 1.0, equal to the installed version set in start, so the check reports that
		// the app is current.
		System.setProperty("social.appVersion", "1.0");
		settings.findViewById(R.id.setting_check_version).performClick();
		LoginPagesTest.await(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutEndsTheSessionDisconnectsImClosesEveryScreenAndShowsLogin() throws Exception {
		Activity home = zone();
		SettingMainActivity settings = open(home, R.id.user_space_top_set, SettingMainActivity.class);
		long host = AccountManager.getInstance(context).getHostUserId();
		// The IM login finishes asynchronously, so logout is checked against an authenticated
		// connection.
		LoginPagesTest.await(XmppServiceImpl.getInstance(context, null)::isAuthenticated);
		assertTrue(XmppServiceImpl.getInstance(context, null).isAuthenticated());
		settings.findViewById(R.id.logout).performClick();
		ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sheetList);
		// The first sheet row confirms the logout.
		sheet.performItemClick(sheet.getChildAt(0), 0, 0);
		// The server must clear the host's token.
		LoginPagesTest.await(() -> onServer(host, "token") == null);
		assertNull(onServer(host, "token"));
		// Four seconds of main-looper time let the posted and delayed main-thread work run before
		// the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(XmppServiceImpl.getInstance(context, null).isAuthenticated());
		assertTrue(settings.isFinishing() && home.isFinishing());
		assertEquals(LoginVideoPlayingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertFalse(AccountManager.getInstance(context).isLoggedIn());
	}

	@Test
	public void draftsAreListedOpenTheCoverScreenAndSwipeDeletesThemWithTheirFiles() throws Exception {
		Activity zone = zone();
		// Cover and video go in the draft cover directory, and both must be deleted with the
		// draft.
		File cover = new File(FileManager.getInstance().getDraftVideoCoverDir(), "d.jpg"), video = new File(FileManager.getInstance().getDraftVideoCoverDir(), "d.mp4");
		Files.write(cover.toPath(), new byte[16]);
		Files.write(video.toPath(), new byte[16]);
		MyDraft draft = new MyDraft();
		draft.setUserId(AccountManager.getInstance(context).getHostUserId());
		draft.setCoverPath(cover.getPath());
		draft.setVideoPath(video.getPath());
		draft.setSaveTime(System.currentTimeMillis());
		draft.setIsNew(1);
		// The draft is inserted straight into the database for the host, then the draft box is
		// opened from the zone.
		DraftDatabaseHelper.getHelper(context).insertMyDraft(draft);
		DraftBoxActivity drafts = open(zone, R.id.user_space_top_dbox, DraftBoxActivity.class);
		ListView list = (ListView) drafts.findViewById(R.id.messageList);
		LoginPagesTest.await(() -> list.getChildCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the row's front view starts cover selection with the draft's video path.
		list.getChildAt(0).findViewById(R.id.front).performClick();
		Intent cover2 = shadowOf(drafts).getNextStartedActivity();
		assertEquals(SelectCoverActivity.class.getName(), cover2.getComponent().getClassName());
		assertEquals(video.getPath(), cover2.getStringExtra("path"));
		// Delete must remove the database row and both files.
		list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
		LoginPagesTest.await(() -> list.getAdapter().getCount() == 0);
		assertTrue(DraftDatabaseHelper.getHelper(context).queryMyDrafts(draft.getUserId()).isEmpty());
		assertFalse(cover.exists() || video.exists());
	}
}
