/*
 * Holds helpers the other test classes share plus one test of the login screen's sub-pages. reset
 * logs out and nulls the static singletons of the database helpers, caches and XMPP service after
 * each test; wifi gives the shadow connectivity manager a connected Wi-Fi network; await polls a
 * condition while advancing the main looper. The test walks registration with an SMS code,
 * password retrieval and login, using show to switch sub-pages and click to check the error shown
 * and the screen started.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.MessageCountCache;
import cn.lanrabex.social.library.DataCenter.cache.NearUserInfoCache;
import cn.lanrabex.social.library.DataCenter.cache.VideoRepeater;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.database.ChatStatDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMainDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;

import com.nineoldandroids.animation.ValueAnimator;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
	/**
	 * Built through the splash before each test and replaced when a flow needs a fresh login
	 * screen.
	 */
	LoginVideoPlayingActivity activity;

	/** Logs out and drops the app's singletons, so the next test builds them on its own application. */
	public static void reset() {
		// Logout runs first, while the account manager and helpers it may use still exist.
		AccountManager.getInstance(RuntimeEnvironment.getApplication()).loginHttp.logout2();
		// Each name plus DatabaseHelper is loaded by class name and its static helper field
		// nulled, so the next getHelper call builds a new one on the next test's application.
		for (String name : "ChatStat Contact Discover Draft FaceMain FaceMessage Like Near Newest Video".split(" "))
			ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(LoginPagesTest.class.getClassLoader(),
					"cn.lanrabex.social.library.DataCenter.database." + name + "DatabaseHelper"), "helper", null);
		// These five helpers also keep a static usage counter, set back to zero to match the
		// dropped helpers.
		for (Class<?> helper : new Class<?>[]{ChatStatDatabaseHelper.class, ContactDatabaseHelper.class, FaceMainDatabaseHelper.class,
				FaceMessageDatabaseHelper.class, LikeDatabaseHelper.class})
			ReflectionHelpers.<AtomicInteger>getStaticField(helper, "usageCounter").set(0);
		// These caches keep their singleton in a static field named instance.
		for (Class<?> cache : new Class<?>[]{MessageCountCache.class, NearUserInfoCache.class, VideoRepeater.class, ContactManager.class})
			ReflectionHelpers.setStaticField(cache, "instance", null);
		// The XMPP service keeps its singleton in a field of another name.
		ReflectionHelpers.setStaticField(XmppServiceImpl.class, "mInstance", null);
		// An animation still running here would lose its next frame with the looper's reset and stall
		// every later NineOldAndroids animation of the thread (the login page's among them).
		ValueAnimator.clearAllAnimations();
	}

	/** A Wi-Fi network as a device has one (DeviceInfo reads its type name). */
	public static void wifi() {
		// A connected Wi-Fi network that the shadow connectivity manager reports as the active
		// one.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/** Idles the main looper until the condition holds or 3 s pass (the server answers on other threads). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Each pass advances the looper's clock by 100 ms, then sleeps 10 ms; after 3 s of wall
		// time it returns even if the condition is false, without failing, so callers assert or
		// repeat the wait.
		for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Before
	public void start() throws Exception {
		Backend.start();
		wifi();
		// The login screen is reached through the splash, as on a real start.
		activity = LoginJobsTest.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginVideoPlayingActivity.class);
	}

	@After
	public void end() {
		reset();
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Switches to a login sub-page and waits for its animation to end. */
	void show(Runnable switchPage, int step) throws InterruptedException {
		switchPage.run();
		// Returns once the step matches and no animation runs, or after 3 s.
		await(() -> activity.currentStep == step && !activity.isAnimating);
	}

	/** Clicks, lets the request answer, and returns the screen it started, if any; an error it shows must be the expected one. */
	String click(int id, String... error) throws InterruptedException {
		activity.findViewById(id).performClick();
		// Each expected text is waited for and asserted in turn; with none given, no message is
		// checked.
		for (String text : error) {
			await(() -> LoginJobsTest.shows(activity.getWindow().getDecorView(), text));
			assertTrue(LoginJobsTest.shows(activity.getWindow().getDecorView(), text));
		}
		String[] next = new String[1];
		// Short class name of the next started screen, or null after 3 s; getNextStartedActivity
		// consumes each intent, so each click sees only the screens it started.
		await(() -> {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			return (next[0] = intent == null ? null : intent.getComponent().getShortClassName()) != null;
		});
		return next[0];
	}

	@Test
	public void registerWithTheSmsCodeRetrievePasswordAndLogIn() throws Exception {
		// A number prefix of its own among the test classes.
		String mobile = String.valueOf(13900000000L + System.nanoTime() % 100000000L);
		show(activity::showRegister, LoginVideoPlayingActivity.MODE_REGISTER);
		// The protocol link starts its page without leaving the register step.
		assertEquals(".ui.Activity.UserProtocolActivity", click(R.id.register_protocol));
		type(R.id.register_mobile, mobile);
		type(R.id.register_password, "secret1");
		// Clicked directly since this step changes the sub-page rather than starting a screen.
		activity.findViewById(R.id.register_next).performClick();
		await(() -> activity.currentStep == LoginVideoPlayingActivity.MODE_REGISTER_COMPLETE && !activity.isAnimating);
		type(R.id.register_code, "wrong");
		// A wrong code shows the error text and starts nothing.
		assertNull(click(R.id.register_code_complete, "验证码错误"));
		type(R.id.register_code, Backend.authcode(mobile));
		// The new account has no profile yet, so a correct code opens the profile screen.
		assertEquals(".ui.Activity.UserProfileActivity", click(R.id.register_code_complete));

		activity = Robolectric.buildActivity(LoginVideoPlayingActivity.class).setup().get();
		show(activity::showLoginSecond, LoginVideoPlayingActivity.MODE_FIRST_PAGE);
		show(activity::showRetrievePassword, LoginVideoPlayingActivity.MODE_FIND_PASSWORD);
		type(R.id.retrieve_mobile, mobile);
		// Asking for the code starts nothing; Backend.authcode reads the code the backend issued
		// for this number.
		assertNull(click(R.id.retrieve_get_code));
		type(R.id.retrieve_code, Backend.authcode(mobile));
		type(R.id.retrieve_password, "secret2");
		assertEquals(".ui.Activity.UserProfileActivity", click(R.id.retrieve_submit));

		activity = Robolectric.buildActivity(LoginVideoPlayingActivity.class).setup().get();
		show(activity::showLoginSecond, LoginVideoPlayingActivity.MODE_FIRST_PAGE);
		type(R.id.login_mobile, mobile);
		type(R.id.login_password, "secret1");
		// After retrieval set secret2, the old password is refused.
		assertNull(click(R.id.login_button, "密码错误"));
		type(R.id.login_password, "secret2");
		assertEquals(".ui.Activity.UserProfileActivity", click(R.id.login_button));
	}
}
