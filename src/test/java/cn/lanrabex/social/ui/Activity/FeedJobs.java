package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Test data through the app and the way from the program's start (log in, home) for the feed jobs' tests. */
public abstract class FeedJobs {
	Context context = RuntimeEnvironment.getApplication();

	static Object call(Consumer<IAsyncHttpResultCallback> request) throws InterruptedException {
		Object[] result = new Object[1];
		request.accept(new IAsyncHttpResultCallback() {
			public void onStart() {
			}

			public void onSuccess(Object value) {
				result[0] = value == null ? "" : value;
			}

			public void onFailure(String message, int code) {
				result[0] = new AssertionError(message);
			}
		});
		until(() -> result[0] != null);
		if (result[0] instanceof AssertionError)
			throw (AssertionError) result[0];
		return result[0];
	}

	AccountManager accounts() {
		return AccountManager.getInstance(context);
	}

	/** Registers a user through the app with a profile, a location and, with topics, a video card uploaded to those topics. */
	String user(String nickName, int sex, double latitude, String topicIds) throws Exception {
		String mobile = String.valueOf(13700000000L + System.nanoTime() % 100000000L);
		call(r -> accounts().loginHttp.requestAuthcode(mobile, 1, r));
		call(r -> accounts().loginHttp.registerByMobile(1, mobile, "secret1", Backend.authcode(mobile), DeviceInfo.getDeviceUniqueId(context), r));
		UserInfo info = accounts().getHostUser().getUserInfo();
		info.setNickName(nickName);
		info.setSex(sex);
		call(r -> accounts().zoneHttp.updateHostUserInfo(info, r));
		call(r -> accounts().updateLocation(116.4, latitude, r));
		if (topicIds != null)
			upload(topicIds);
		return mobile;
	}

	/** Uploads a video of the signed-in user through the app to the topics named. */
	Video upload(String topicIds) throws Exception {
		File video = File.createTempFile("card", ".mp4"), cover = File.createTempFile("card", ".jpg");
		Files.write(video.toPath(), new byte[1024]);
		Files.write(cover.toPath(), new byte[16]);
		return (Video) call(r -> accounts().zoneHttp.uploadVideo(new Video(), video, cover, topicIds, null, r));
	}

	@Before
	public void start() throws Exception {
		Backend.start();
		LoginPagesTest.wifi();
	}

	@After
	public void end() {
		LoginPagesTest.reset();
	}

	/** Waits up to 10 s for the condition (the server answers on other threads) and fails where it does not come. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(condition.getAsBoolean());
	}

	/** The next activity the app starts of the given class (the started list is the application's), waiting for it. */
	static Intent started(Class<?> type) throws InterruptedException {
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (next.getComponent().getClassName().equals(type.getName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	/** From the launcher: splash, log in with the mobile, and the home screen it opens. */
	HomepageActivity home(String mobile) throws Exception {
		accounts().loginHttp.logout2();
		Robolectric.buildActivity(SplashActivity.class).setup();
		LoginVideoPlayingActivity login = Robolectric.buildActivity(LoginVideoPlayingActivity.class, started(LoginVideoPlayingActivity.class)).setup().get();
		login.showLoginSecond();
		until(() -> login.currentStep == LoginVideoPlayingActivity.MODE_FIRST_PAGE && !login.isAnimating);
		((EditText) login.findViewById(R.id.login_mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		return Robolectric.buildActivity(HomepageActivity.class, started(HomepageActivity.class)).setup().get();
	}

	/** Clicks the item of the action sheet shown last. */
	static void sheet(String text) {
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sheetList);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((ActionSheetItem) items.getAdapter().getItem(i)).text.equals(text))
				items.performItemClick(null, i, i);
	}
}
