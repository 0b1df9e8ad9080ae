/*
 * Drives the launcher's jobs end to end against the stub backend started before each test: splash
 * routing and the device report, third-party login fed by system properties, profile editing with
 * a date picker and avatar upload, and being logged out when the same mobile signs in elsewhere.
 * next waits on an activity's started intents and builds the expected screen, shows searches a
 * view tree for text, and register creates an account by mobile through the blocking call helper.
 * Each test relies on the after-step calling LoginPagesTest.reset to log out and drop the app's
 * singletons.
 */
package cn.lanrabex.social.ui.Activity;

import static cn.lanrabex.social.ui.Activity.FeedJobs.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.UploadPhotoAgentActivity;
import cn.lanrabex.social.library.bean.UserInfo;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** Jobs from the launcher: start, third-party login, profile editing, being kicked out. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	Context context = RuntimeEnvironment.getApplication();
	AccountManager accounts;

	@Before
	public void start() throws Exception {
		Backend.start();
		// Keeps a server address given from outside, otherwise points at the local backend port;
		// tests build URLs from this property.
		System.setProperty("social.server", System.getProperty("social.server", "http://127.0.0.1:18080"));
		LoginPagesTest.wifi();
		// Guarded because the image loader is a process-wide singleton that outlives each test.
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		accounts = AccountManager.getInstance(context);
	}

	@After
	public void end() throws InterruptedException {
		// answers still on their way (the home screen's first lists) land while the user is signed in
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		LoginPagesTest.reset();
	}

	/** Waits for the screen the activity starts, checks its class and builds it. */
	static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		// Peeking leaves the intent queued, so the following line takes exactly the intent that
		// was waited for.
		LoginPagesTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Depth-first search for any TextView whose text contains the string, so dialog messages are
	 * found without knowing their ids.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return true;
		// The instanceof check in the loop condition ends the loop at once for a view that has no
		// children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	String register() throws Exception {
		// Same number scheme as the other test classes, with a prefix of its own.
		String mobile = String.valueOf(13500000000L + System.nanoTime() % 100000000L);
		call(r -> accounts.loginHttp.requestAuthcode(mobile, 1, r));
		call(r -> accounts.loginHttp.registerByMobile(1, mobile, "secret1", Backend.authcode(mobile), "imei", r));
		return mobile;
	}

	@Test
	public void startReportsTheDeviceOnceAndRoutesByTheStoredAccount() throws Exception {
		// Counted first so the wait below only passes on a report sent by this splash.
		int reports = Backend.starts.size();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		next(splash, LoginVideoPlayingActivity.class);
		// the login screen's update check gets the app's version through
		LoginPagesTest.await(() -> context.getSharedPreferences(Constants.settingsPrefsName, 0).getLong(Constants.keyUpdateTime, 0) > 0);
		assertTrue(context.getSharedPreferences(Constants.settingsPrefsName, 0).getLong(Constants.keyUpdateTime, 0) > 0);
		LoginPagesTest.await(() -> Backend.starts.size() > reports);
		// Sleeping and then idling for a second gives any later route time to start, so the null
		// check proves the splash opened only the login screen.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(splash).getNextStartedActivity());
		JSONObject report = Backend.starts.get(Backend.starts.size() - 1);
		Display display = splash.getWindowManager().getDefaultDisplay();
		// Width, height, device id and version are compared as one string, so a failure shows all
		// four at once.
		assertEquals(display.getWidth() + "x" + display.getHeight() + " " + DeviceInfo.getDeviceUniqueId(context) + " 1.0",
				report.get("w") + "x" + report.get("h") + " " + report.get("imei") + " " + report.get("softVer"));

		// a registered user with an incomplete profile fills it in; with a complete one, home
		register();
		// Right after registration the profile has no name or sex, so the splash sends the user to
		// fill it in.
		next(Robolectric.buildActivity(SplashActivity.class).setup().get(), UserProfileActivity.class);
		UserInfo info = accounts.getHostUser().getUserInfo();
		info.setNickName("阿明");
		info.setSex(1);
		call(r -> accounts.zoneHttp.updateHostUserInfo(info, r));
		// Taken before the next splash; a later timestamp shows the splash signed the stored
		// account in again.
		long loginTime = accounts.getHostUser().getTimestamp();
		next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomepageActivity.class);
		LoginPagesTest.await(() -> accounts.getHostUser().getTimestamp() > loginTime);
		assertTrue(accounts.getHostUser().getTimestamp() > loginTime);
	}

	@Test
	public void thirdPartyLoginOpensTheProfileWithTheGivenNameThenHome() throws Exception {
		// The third-party login reads its user id, name and icon from these properties; a
		// nano-clock id makes a new account each run.
		System.setProperty("sharesdk.userId", "qq" + System.nanoTime());
		System.setProperty("sharesdk.userName", "小红");
		System.setProperty("sharesdk.userIcon", System.getProperty("social.server") + "/files/qq.jpg");
		LoginVideoPlayingActivity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginVideoPlayingActivity.class);
		login.findViewById(R.id.av_play_qq_tx).performClick();
		UserProfileActivity profile = next(login, UserProfileActivity.class);
		assertEquals("小红", ((EditText) profile.findViewById(R.id.my_profile_nickname_edit)).getText().toString());
		assertEquals(System.getProperty("sharesdk.userIcon"), profile.getIntent().getStringExtra("headUrl"));
		// A third-party account is stored with login type 3.
		assertEquals(3, accounts.getHostUser().getLoginType());
		long userId = accounts.getHostUserId();
		UserInfo info = accounts.getHostUser().getUserInfo();
		info.setNickName("小红");
		info.setSex(2);
		call(r -> accounts.zoneHttp.updateHostUserInfo(info, r));

		// After logout the same id logs in again; with the profile now complete it goes home and
		// keeps the same user id.
		accounts.loginHttp.logout2();
		login = Robolectric.buildActivity(LoginVideoPlayingActivity.class).setup().get();
		login.findViewById(R.id.av_play_qq_tx).performClick();
		next(login, HomepageActivity.class);
		assertEquals(userId, accounts.getHostUserId());
	}

	@Test
	public void profileUploadsTheAvatarSavesNameSexAndBirthdayAndAsksBeforeLeaving() throws Exception {
		register();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's date (android.text.format.Time reads this clock)
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(context, UserProfileActivity.class).putExtra("from", 0)).setup().get();
		((EditText) profile.findViewById(R.id.my_profile_nickname_edit)).setText("阿明");
		profile.findViewById(R.id.sex_iv_male).performClick();
		profile.findViewById(R.id.my_profile_constellation).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 6 is July, which gives the 2000-07-03 birthday checked
		// later.
		date.updateDate(2000, 6, 3);
		date.onClick(date, DialogInterface.BUTTON_POSITIVE);
		// Only the year difference is taken, which is what the screen shows for a birthday already
		// past this year.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 2000;
		assertEquals(age + ",巨蟹座", ((TextView) profile.findViewById(R.id.my_profile_constellation)).getText().toString());

		// the avatar: album through the photo agent, then uploaded
		profile.findViewById(R.id.my_profile_camera_iv).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sheetList)).performItemClick(null, 1, 1);
		// Sheet item 1 takes the album path through the photo agent; its start intent is kept so
		// the agent's answer can be handed back to the profile as that request's result.
		Intent agentStart = shadowOf(profile).getNextStartedActivity();
		UploadPhotoAgentActivity agent = Robolectric.buildActivity(UploadPhotoAgentActivity.class, agentStart).setup().get();
		Intent pick = shadowOf(agent).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Stands in for the gallery's answer with an 8x8 bitmap in the data extra.
		shadowOf(agent).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		shadowOf(profile).receiveResult(agentStart, shadowOf(agent).getResultCode(), shadowOf(agent).getResultIntent());
		View complete = profile.findViewById(R.id.my_profile_complete_bn);
		// The complete button is only waited on, not clicked, until it turns enabled after the
		// avatar has been handled.
		LoginPagesTest.await(complete::isEnabled);
		complete.performClick();
		next(profile, HomepageActivity.class);
		UserInfo saved = accounts.getHostUser().getUserInfo();
		assertEquals("阿明 1 2000-07-03 " + age + " 巨蟹座", saved.getNickName() + " " + saved.getSex() + " " + saved.getBirthday() + " "
				+ saved.getAge() + " " + saved.getConstellation());
		// The saved head URL points into the backend's files path, so the avatar was uploaded, not
		// kept local.
		assertTrue(saved.getHeadUrl().startsWith(System.getProperty("social.server") + "/files/"));
		assertEquals(1, accounts.getHostUser().getIsInfoFull());

		// from settings: the sex stays locked; leaving with an edit asks first
		profile = Robolectric.buildActivity(UserProfileActivity.class, new Intent(context, UserProfileActivity.class).putExtra("from", 2)).setup().get();
		// Opened with from 2, the sex choice can no longer be clicked.
		assertFalse(profile.findViewById(R.id.sex_iv_female).isClickable());
		((EditText) profile.findViewById(R.id.my_profile_nickname_edit)).setText("阿亮");
		profile.findViewById(R.id.my_profile_close_iv).performClick();
		// Closing with an edited name shows a confirm dialog rather than finishing.
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "放弃对资料的修改？"));
		assertFalse(profile.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertTrue(profile.isFinishing());
	}

	@Test
	public void loggingInOnAnotherDeviceKicksTheUserBackToLogin() throws Exception {
		String mobile = register();
		UserInfo info = accounts.getHostUser().getUserInfo();
		info.setNickName("阿强");
		info.setSex(1);
		call(r -> accounts.zoneHttp.updateHostUserInfo(info, r));
		HomepageActivity home = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomepageActivity.class);
		// Three waits because each gives up after 3 s without failing, so the XMPP login gets up
		// to 9 s.
		for (int i = 0; i < 3; i++)
			LoginPagesTest.await(() -> XmppServiceImpl.getInstance(context, "").isAuthenticated());
		// the near tab's first list has come (its late answer would land after the logout)
		Object near = home.getSupportFragmentManager().findFragmentById(R.id.homepage_content);
		// Reads the near fragment's private refreshPending flag by reflection until its first list
		// has answered.
		LoginPagesTest.await(() -> ReflectionHelpers.<Boolean>getField(near, "refreshPending"));
		// A raw HTTP login with another device id, outside the app, is what the server treats as
		// the second device.
		HttpURLConnection other = (HttpURLConnection) new URL(System.getProperty("social.server") + "/user/loginByMobile").openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write(("loginType=1&password=secret1&imei=another-device&mobile=" + mobile).getBytes(StandardCharsets.UTF_8));
		// The backend's JSON answer carries stat 200 on success.
		assertTrue(new String(other.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"stat\":200"));
		for (int i = 0; i < 3; i++)
			LoginPagesTest.await(() -> shows(home.getWindow().getDecorView(), "您的账号已在其他设备登录"));
		assertTrue(shows(home.getWindow().getDecorView(), "您的账号已在其他设备登录"));
		LoginPagesTest.await(() -> !accounts.isLoggedIn());
		// Once logged out, the home screen starts the login screen.
		assertEquals(LoginVideoPlayingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
