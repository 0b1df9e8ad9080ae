/*
 * Registers a fresh user through the account layer, stores one conversation holding one unread
 * message in the message database, then opens the home screen with a FLAG extra and checks the
 * message tab, opening and deleting that conversation, and switching tabs. Answers from the stub
 * backend arrive on other threads, so each request is followed by a wait on a shared one-slot
 * array. The main looper is idled before any view is read.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.bean.UserInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {

	@Test
	public void contactNoticeOpensTheMessageTabWhoseConversationsOpenAndDeleteAndTabsSwitch() throws Exception {
		Backend.start();
		LoginPagesTest.wifi();
		Context context = RuntimeEnvironment.getApplication();
		// GDApplication inits the image loader where the manifest names it
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		// The low eight digits of the nano clock are added to a fixed prefix, so each run
		// registers a new number; a clock ending in 12345678 gives 13812345678.
		String mobile = String.valueOf(13800000000L + System.nanoTime() % 100000000L);
		// One-slot array so the anonymous callback can write it; a failure message lands here too,
		// so a non-null value only means an answer came.
		final Object[] done = new Object[1];
		IAsyncHttpResultCallback callback = new IAsyncHttpResultCallback() {
			public void onStart() {
			}

			public void onSuccess(Object obj) {
				done[0] = obj;
			}

			public void onFailure(String message, int code) {
				done[0] = message;
			}
		};
		AccountManager.getInstance(context).loginHttp.requestAuthcode(mobile, 1, callback);
		LoginPagesTest.await(() -> done[0] != null);
		// Cleared so the next wait lasts until the register answer, not the auth code's.
		done[0] = null;
		AccountManager.getInstance(context).loginHttp.registerByMobile(1, mobile, "secret1", Backend.authcode(mobile), "imei", callback);
		LoginPagesTest.await(() -> done[0] != null);
		SendIMPushContent last = new SendIMPushContent();
		last.setContent("你好");
		last.setTime(System.currentTimeMillis());
		FaceIMConversation conversation = new FaceIMConversation();
		conversation.setHostUserId(AccountManager.getInstance(context).getHostUserId());
		conversation.setTargetUserId(99);
		conversation.setNewMsgCount(1);
		conversation.setLastChatContent(last);
		FaceMessageDatabaseHelper.getHelper(context).insertConversation(conversation);

		// The test expects FLAG 1 to open the home screen on tab index 2, the message tab.
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class, new Intent(context, HomepageActivity.class).putExtra("FLAG", 1)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, home.getCurrentTab());
		ListView messages = (ListView) home.findViewById(R.id.messageList);
		// The list has one row more than the single stored conversation, and position 1 is that
		// conversation, as the click and the user id 99 below confirm.
		assertEquals(2, messages.getAdapter().getCount());
		messages.performItemClick(messages.getChildAt(1), 1, 1);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(".ui.Activity.ChatMainActivity", chat.getComponent().getShortClassName());
		assertEquals(99, ((UserInfo) chat.getSerializableExtra("userInfo")).getUserId());
		// The row's own delete button; after idling, the adapter drops to one row and the database
		// holds no conversation for the host.
		messages.getChildAt(1).findViewById(R.id.tv_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals(0, FaceMessageDatabaseHelper.getHelper(context).queryAllConversation(conversation.getHostUserId()).size());
		home.findViewById(R.id.tab1).performClick();
		assertEquals(0, home.getCurrentTab());
		home.findViewById(R.id.tab4).performClick();
		assertEquals(3, home.getCurrentTab());
		// Unlike the other tabs, tab5 switches nothing and starts the video recorder.
		home.findViewById(R.id.tab5).performClick();
		assertEquals(".video.record.activity.VideoRecorderActivity", shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());
		// Drops the singletons so the next test builds them on its own application.
		LoginPagesTest.reset();
	}
}
