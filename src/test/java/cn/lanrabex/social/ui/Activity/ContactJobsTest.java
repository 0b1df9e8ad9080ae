/*
 * Drives the app's contact screens under Robolectric while registered peers act on the local
 * Backend server: system notices and likes reaching the message tab, the fan count and user search
 * on the contact screen, and the notifications the XMPP service posts. Each test registers its
 * peers first and the host last, logs the host in, then uses waitFor on the UI or the server,
 * since every server action lands asynchronously. messageTab is the shared way onto the message
 * list. Teardown is delegated to ChatJobsTest's end, so the two classes clean up the same way.
 */
package cn.lanrabex.social.ui.Activity;

import static cn.lanrabex.social.ui.Activity.ChatJobsTest.logIn;
import static cn.lanrabex.social.ui.Activity.ChatJobsTest.register;
import static cn.lanrabex.social.ui.Activity.ChatJobsTest.text;
import static cn.lanrabex.social.ui.Activity.ChatJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.service.XmppService;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.ChatJobsTest.Peer;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** System messages, greetings, contacts, search and notifications, with other users acting on the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest extends FeedJobs {

	@After
	public void end() {
		// Runs ChatJobsTest's teardown through a new instance rather than repeating it here.
		new ChatJobsTest().end();
	}

	/**
	 * Switches the home screen to its third tab and polls until the message list exists, because
	 * the view is not found straight after the click.
	 */
	static ListView messageTab(HomepageActivity home) throws InterruptedException {
		home.findViewById(R.id.tab3).performClick();
		waitFor(() -> home.findViewById(R.id.messageList) != null);
		return (ListView) home.findViewById(R.id.messageList);
	}

	@Test
	public void systemMessagesAndGreetingsWithSwipeDelete() throws Exception {
		Peer peer = register("Bob"), host = register("Ann");
		HomepageActivity home = logIn(host).get();
		ListView messages = messageTab(home);
		// Pushes a server notice to the host; the message list then needs two rows, the notice at
		// position 1 and the row at position 0 that later carries the like badge.
		Backend.notice(host.id, "欢迎");
		waitFor(() -> messages.getChildCount() == 2 && "欢迎".equals(text(messages.getChildAt(1), R.id.info)));
		assertEquals("官方帐号", text(messages.getChildAt(1), R.id.name));
		// Robolectric only records the started intent, so the next lines check its target and
		// build that activity from it by hand.
		messages.performItemClick(messages.getChildAt(1), 1, 1);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(SystemChatActivity.class.getName(), open.getComponent().getClassName());
		SystemChatActivity system = Robolectric.buildActivity(SystemChatActivity.class, open).setup().get();
		Backend.notice(host.id, "第二条");
		// The second notice must reach the already open system chat screen, making its count 2
		// (the first notice plus this one).
		waitFor(() -> system.getChatListView().getAdapter().getCount() == 2);
		// Item 0 holds the notice that arrived last, so the list shows the newest first.
		assertEquals("第二条", ((cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent) system.getChatListView().getAdapter().getItem(0)).getContent());

		// A like from the peer shows as an unread count of "1" on row 0, and tapping that row
		// opens the greetings screen.
		peer.post("/action/likeUser", "likeUserId", String.valueOf(host.id));
		waitFor(() -> "1".equals(text(messages.getChildAt(0), R.id.unread_message)));
		messages.performItemClick(messages.getChildAt(0), 0, 0);
		open = shadowOf(home).getNextStartedActivity();
		assertEquals(MessageGreetingActivity.class.getName(), open.getComponent().getClassName());
		MessageGreetingActivity greetings = Robolectric.buildActivity(MessageGreetingActivity.class, open).setup().get();
		ListView likes = (ListView) greetings.findViewById(R.id.messageList);
		waitFor(() -> likes.getChildCount() == 1);
		assertEquals("Bob", text(likes.getChildAt(0), R.id.greeting_item_tv_name));
		// The row's delete button must remove the like both from the adapter and from the host's
		// rows in LikeDatabaseHelper.
		likes.getChildAt(0).findViewById(R.id.tv_delete).performClick();
		waitFor(() -> likes.getAdapter().getCount() == 0);
		assertEquals(0, LikeDatabaseHelper.getHelper(context).queryLikeUsers(host.id).size());
	}

	@Test
	public void contactsWithNewFanBadgeAndSearchWithPagingRecommendationsAndFollow() throws Exception {
		// Twenty-one users named "Zed…" make the search need two pages: 20 on the first call, 21
		// after the second.
		Peer fan = register("Fan"), friend = register("Pal"), host = register("Ann");
		for (int i = 0; i < 21; i++)
			register("Zed" + i);
		// The friend follows before the host logs in, so the contact screen opens with one fan;
		// the fan follows while it is open, which lifts the count to 2 but the unread badge only
		// to "1".
		friend.post("/action/followUser", "followUserId", String.valueOf(host.id), "relationType", "1");
		HomepageActivity home = logIn(host).get();
		messageTab(home);
		home.findViewById(R.id.message_contact).performClick();
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitFor(() -> "粉丝（1）".equals(text(contacts.getWindow().getDecorView(), R.id.fun_name_text)));
		fan.post("/action/followUser", "followUserId", String.valueOf(host.id), "relationType", "1");
		waitFor(() -> "粉丝（2）".equals(text(contacts.getWindow().getDecorView(), R.id.fun_name_text)));
		waitFor(() -> "1".equals(text(contacts.getWindow().getDecorView(), R.id.unread_message)));

		contacts.findViewById(R.id.search_view).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
		EditText keyword = (EditText) search.findViewById(R.id.et_searchtext_search);
		// Gives the search screen a focused view, as a user typing into the keyword field would.
		shadowOf(search).setCurrentFocus(keyword);
		keyword.setText("Zed");
		search.findViewById(R.id.search_text).performClick();
		ListView results = (ListView) search.findViewById(R.id.search_listview_more);
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() >= 20);
		assertEquals(20, search.users.size());
		// Searching the same keyword again loads the next page and appends the 21st user to the 20
		// already held.
		search.searchUsers("Zed");
		waitFor(() -> search.users.size() == 21);
		// "Pal" matches one user, shown in the short result list together with a non-empty
		// recommendation list.
		keyword.setText("Pal");
		search.findViewById(R.id.search_text).performClick();
		ListView little = (ListView) search.findViewById(R.id.search_listview_little);
		waitFor(() -> little.getAdapter() != null && little.getAdapter().getCount() == 1 && little.getChildCount() == 1);
		assertTrue(((ListView) search.findViewById(R.id.recommend_listview)).getAdapter().getCount() > 0);
		little.getChildAt(0).findViewById(R.id.attention).performClick();
		// The host's follow is checked from the friend's side by polling the server until
		// userRelationType reads 3; any request failure is rethrown as AssertionError so it fails
		// the test.
		waitFor(() -> {
			try {
				return friend.post("/action/userInfo", "detailUserId", String.valueOf(host.id)).getJSONObject("content").getJSONObject("userInfo").getIntValue("userRelationType") == 3;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void noticesForMessageFollowLikeAndInviteFollowTheReminderSettings() throws Exception {
		Peer peer = register("Bob"), host = register("Ann");
		logIn(host);
		peer.connect();
		// Starts XmppService directly through Robolectric's service controller; its notifications
		// are read back from the shadow NotificationManager.
		Robolectric.buildService(XmppService.class).create();
		ShadowNotificationManager notices = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// SettingsManager's private preferences are reached by reflection so the like-alert switch
		// can be flipped without the settings screen.
		SharedPreferences settings = ReflectionHelpers.getField(SettingsManager.getInstance(context), "preferences");
		settings.edit().putInt(Constants.keyLikeAlert, 0).commit();

		peer.send(host.id, "chat", "sendIMContent", new JSONObject().fluentPut("sendType", 0).fluentPut("content", "你好"));
		// Notification ids come from buildNotificationId(sender id, type), so each sender and type
		// has its own slot and can be looked up directly.
		waitFor(() -> notices.getNotification(UIUtil.buildNotificationId(peer.id, Constants.NotificationType.typeChat)) != null);
		Notification chat = notices.getNotification(UIUtil.buildNotificationId(peer.id, Constants.NotificationType.typeChat));
		assertEquals("你好", shadowOf(chat).getContentText().toString());
		Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
		assertEquals(ChatMainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(peer.id, ((UserInfo) tap.getSerializableExtra("userInfo")).getUserId());

		peer.post("/action/followUser", "followUserId", String.valueOf(host.id), "relationType", "1");
		waitFor(() -> notices.getNotification(UIUtil.buildNotificationId(peer.id, Constants.NotificationType.typeSystem)) != null);
		Intent contact = shadowOf(notices.getNotification(UIUtil.buildNotificationId(peer.id, Constants.NotificationType.typeSystem)).contentIntent).getSavedIntent();
		assertEquals(HomepageActivity.class.getName(), contact.getComponent().getClassName());
		// getIntExtra falls back to 0, so reading 1 shows the FLAG extra was set.
		assertEquals(1, contact.getIntExtra("FLAG", 0));

		// A call request from the peer raises the notice in the typeLike slot with the text
		// "邀请你视频".
		peer.post("/chat/requestCallState", "requestUserId", String.valueOf(host.id));
		waitFor(() -> notices.getNotification(UIUtil.buildNotificationId(peer.id, Constants.NotificationType.typeLike)) != null);
		Notification invite = notices.getNotification(UIUtil.buildNotificationId(peer.id, Constants.NotificationType.typeLike));
		assertEquals("邀请你视频", shadowOf(invite).getContentText().toString());

		// like alerts are off: the like reaches the greetings but raises no notice
		peer.post("/action/likeUser", "likeUserId", String.valueOf(host.id));
		// With keyLikeAlert at 0 the like is stored; the assert below checks that no notice
		// appears in the typeFollow slot.
		waitFor(() -> LikeDatabaseHelper.getHelper(context).queryLikeUsers(host.id).size() == 1);
		assertEquals(1, LikeDatabaseHelper.getHelper(context).queryLikeUsers(host.id).size());
		assertNull(notices.getNotification(UIUtil.buildNotificationId(peer.id, Constants.NotificationType.typeFollow)));
		settings.edit().putInt(Constants.keyLikeAlert, 1).commit();
		// With alerts back on, a fresh user's like is checked in its own id's slot, apart from
		// anything left by Bob's earlier like.
		Peer other = register("Cat");
		other.post("/action/likeUser", "likeUserId", String.valueOf(host.id));
		waitFor(() -> notices.getNotification(UIUtil.buildNotificationId(other.id, Constants.NotificationType.typeFollow)) != null);
		assertEquals(MessageGreetingActivity.class.getName(), shadowOf(notices.getNotification(UIUtil.buildNotificationId(other.id,
				Constants.NotificationType.typeFollow)).contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
