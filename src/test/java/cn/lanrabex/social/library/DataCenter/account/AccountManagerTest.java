/*
 * Drives registration, login, profile update and follow pushes through AccountManager and
 * XmppServiceImpl against Backend. It waits for asynchronous callbacks by idling the main looper.
 * call() wraps one request in a Result and waits until it is done. register() asks for an auth
 * code first. startIm() clears the singletons so each test starts with a new IM service and
 * account manager.
 */
package cn.lanrabex.social.library.DataCenter.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.LoginPagesTest;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** The account jobs through AccountManager against the stand-in backend and its IM relay (in the sandbox LoginPagesTest keeps apart for the singletons). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.backend")
public class AccountManagerTest {

	/**
	 * Records the outcome of one request: the success value or the failure code, with done set in
	 * either case.
	 */
	static class Result implements IAsyncHttpResultCallback {
		Object value;
		int failure;
		boolean done;

		public void onStart() {
		}

		public void onSuccess(Object value) {
			this.value = value;
			done = true;
		}

		public void onFailure(String message, int code) {
			failure = code;
			done = true;
		}
	}

	/**
	 * Polls for up to 10 s and fails the assertion after that. Each round runs the pending
	 * main-looper tasks, so callbacks posted to the main thread can run, then sleeps 10 ms so
	 * background threads can progress.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static Result call(Consumer<Result> request) throws InterruptedException {
		Result result = new Result();
		request.accept(result);
		await(() -> result.done);
		return result;
	}

	public static HostUser register(AccountManager accounts, String mobile) throws InterruptedException {
		call(r -> accounts.loginHttp.requestAuthcode(mobile, 1, r));
		// Backend.authcode returns the code issued by the request on the line above, which is why
		// that request has to come first.
		return (HostUser) call(r -> accounts.loginHttp.registerByMobile(1, mobile, "secret", Backend.authcode(mobile), "device", r)).value;
	}

	/** The backend on Wi-Fi, and a new IM service and account manager, as at the app's start. */
	static XmppServiceImpl startIm() throws Exception {
		Backend.start();
		LoginPagesTest.wifi();
		// Clearing both static instances makes the getInstance calls that follow build fresh
		// objects for this test.
		ReflectionHelpers.setStaticField(XmppServiceImpl.class, "mInstance", null);
		AccountManager.clearInstance();
		XmppServiceImpl im = XmppServiceImpl.getInstance(RuntimeEnvironment.getApplication(), "");
		im.init();
		return im;
	}

	@Test
	public void registerLoginProfileAndFollowPush() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		startIm();
		AccountManager accounts = AccountManager.getInstance(app);
		HostUser fan = register(accounts, "13900000001");
		// the fan's IM token comes before the logout (one that comes after it would be kept for the next user)
		await(() -> XmppServiceImpl.getInstance(app, "").isAuthenticated());
		accounts.loginHttp.logout2();

		AccountManager host = AccountManager.getInstance(app);
		call(r -> host.loginHttp.requestAuthcode("13900000002", 1, r));
		// A wrong auth code is refused with 403 before the right code is used.
		assertEquals(403, call(r -> host.loginHttp.registerByMobile(1, "13900000002", "secret", "x", "device", r)).failure);
		long hostId = register(host, "13900000002").getUserId();
		// A wrong password gives 401; the right password and then loginAuto both return the same
		// user id.
		assertEquals(401, call(r -> host.loginHttp.loginByMobile(1, "13900000002", "wrong", "device", r)).failure);
		assertEquals(hostId, ((HostUser) call(r -> host.loginHttp.loginByMobile(1, "13900000002", "secret", "device", r)).value).getUserId());
		assertEquals(hostId, ((HostUser) call(r -> host.loginHttp.loginAuto("device", r)).value).getUserId());
		assertTrue(host.isLoggedIn());

		UserInfo profile = new UserInfo();
		profile.setNickName("Ann");
		profile.setSex(2);
		call(r -> host.zoneHttp.updateHostUserInfo(profile, r));
		assertEquals("Ann", host.getHostUser().getUserInfo().getNickName());
		// The update reaches the cached host user: the nickname becomes Ann and the info-full flag
		// becomes 1.
		assertEquals(1, host.getHostUser().getIsInfoFull());

		// Waits for the host's IM session before the fan follows, so the resulting push has a
		// connected receiver.
		await(() -> XmppServiceImpl.getInstance(app, "").isAuthenticated());
		call(r -> ActionHttpImpl.followUser(fan.getUserId(), fan.getUserToken(), hostId, 1, r));
		// The follow arrives asynchronously and shows up as a contact row of the host for the fan.
		await(() -> ContactDatabaseHelper.getHelper(app).isExists(hostId, fan.getUserId()));
		// The row's relation type must be 2 after the fan's single follow.
		assertEquals(2, ContactDatabaseHelper.getHelper(app).queryFriendByUserId(hostId, fan.getUserId()).getUserRelationType());
		host.loginHttp.logout2();
	}

	@Test
	public void imTokenTheRelayNoLongerTakesIsFetchedAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		XmppServiceImpl im = startIm();
		long id = register(AccountManager.getInstance(app), "13900000003").getUserId();
		await(im::isAuthenticated);

		// the IM server no longer takes the token the app saved (it issued a new one): connecting again fetches the new one
		ReflectionHelpers.setField(ReflectionHelpers.<Map<Long, Object>>getStaticField(Backend.class, "users").get(id), "imToken", "renewed");
		im.Login();
		// Passes only once the app holds the token "renewed" and the IM session is up again.
		await(() -> "renewed".equals(ReflectionHelpers.getField(im, "mRCloudToken")) && im.isAuthenticated());
		Backend.notice(id, "你好");
		// A notice sent to the user must land in the stored IM push contents, which shows the
		// renewed session receives messages.
		await(() -> !FaceMessageDatabaseHelper.getHelper(app).querySendIMPushContents(id, 1).isEmpty());
		LoginPagesTest.reset();
	}
}
