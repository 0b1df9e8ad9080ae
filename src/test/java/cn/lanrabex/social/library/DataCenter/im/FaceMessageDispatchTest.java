/*
 * Drives the IM service's push dispatch without a network. Each push is built the way a sender
 * builds it, encoded and decoded again, wrapped in a Rong message and handed to parseFaceMessage.
 * A logged-in user 7 with a stored host record is set up first, and an EventBus subscriber records
 * what each push raises. The expectations show that chat, like and room pushes raise their events,
 * a kick older than the host record raises nothing, an unknown function raises nothing, and chat
 * and like pushes are also stored.
 */
package cn.lanrabex.social.library.DataCenter.im;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.FaceMainDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinRoomChat;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImSendOrRev;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgNewLike;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgSystemKick;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.im.message.FaceMessage;
import cn.lanrabex.social.library.DataCenter.im.message.FaceMessageContent;
import cn.lanrabex.social.library.bean.HostUser;

import com.alibaba.fastjson.JSON;

import io.rong.imlib.MessageContent;
import io.rong.imlib.RongIMClient;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceMessageDispatchTest {

	/**
	 * EventBus finds these handlers by the onEventMainThread name and the parameter type. Each
	 * handler reduces its event to a short string so the order of events can be asserted.
	 */
	public static class Events {
		final List<String> seen = new ArrayList<>();

		public void onEventMainThread(EventBusMsgImSendOrRev e) {
			seen.add("chat " + e.getContent().getContent());
		}

		public void onEventMainThread(EventBusMsgNewLike e) {
			seen.add("like " + e.getUserInfo().getUserId());
		}

		public void onEventMainThread(EventBusMsgEightMinRoomChat e) {
			seen.add("room " + e.getContent().getNickName());
		}

		public void onEventMainThread(EventBusMsgSystemKick e) {
			seen.add("kick " + e.getContent().getReason());
		}
	}

	/** Encodes the push as the sender does, decodes it as the receiving client does and hands it to the service. */
	private static void receive(XmppServiceImpl service, String module, String function, String content, long timestamp) throws Exception {
		FaceMessageContent wrapper = new FaceMessageContent();
		wrapper.setPushModule(module);
		wrapper.setPushFunction(function);
		wrapper.setContent(content);
		wrapper.setTimestamp(timestamp);
		// Encoding and then decoding into a fresh FaceMessage exercises the wire round trip, not
		// just the object.
		FaceMessage sent = new FaceMessage(JSON.toJSONString(wrapper));
		sent.setPushContent("push");
		// The Rong message constructor is not public, so reflection builds it with sender "42" and
		// time 1000; the stored chat is later looked up under users 7 and 42.
		Constructor<RongIMClient.Message> message = RongIMClient.Message.class.getDeclaredConstructor(MessageContent.class, String.class, long.class);
		message.setAccessible(true);
		service.parseFaceMessage(message.newInstance(new FaceMessage(sent.encode()), "42", 1000L));
	}

	@Test
	public void pushesReachTheirModuleAndFunction() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The account preferences must mark user 7 as logged in before the service is created,
		// since the pushes are expected to be stored for that user.
		context.getSharedPreferences(Constants.accountPrefsName, Context.MODE_PRIVATE).edit().putBoolean(Constants.keyIsLogin, true)
				.putLong(Constants.keyUserId, 7).putString(Constants.keyUserToken, "t").putString(Constants.keyRongCloudToken, "r").commit();
		HostUser host = new HostUser();
		host.setUserId(7);
		// Host timestamp 500 separates the two kicks: 400 is older and is dropped, while 600 is
		// newer and yields "kick elsewhere".
		host.setTimestamp(500);
		FaceMainDatabaseHelper.getHelper(context).insertHostUser(host);
		Events events = new Events();
		EventBus.getDefault().register(events);
		XmppServiceImpl service = XmppServiceImpl.getInstance(context, "");

		receive(service, "chat", "sendIMContent", "{\"sendType\":0,\"content\":\"hi\"}", 0);
		receive(service, "friend", "newLike", "{\"userInfo\":{\"userId\":42}}", 0);
		receive(service, "eightmin", "roomChat", "{\"nickName\":\"Ann\",\"content\":\"yo\"}", 0);
		receive(service, "system", "kick", "{\"reason\":\"old\"}", 400);
		receive(service, "system", "kick", "{\"reason\":\"elsewhere\"}", 600);
		receive(service, "chat", "unknown", "{}", 0);
		// Unregistering before the assertions stops later posts from changing the list.
		EventBus.getDefault().unregister(events);

		assertEquals(List.of("chat hi", "like 42", "room Ann", "kick elsewhere"), events.seen);
		assertEquals("hi", FaceMessageDatabaseHelper.getHelper(context).querySendIMPushContents(7, 42).get(0).getContent());
		assertEquals(1, LikeDatabaseHelper.getHelper(context).queryLikeUsers(7).size());
		// Clears the account singleton so that later tests do not start as user 7.
		AccountManager.clearInstance();
	}
}
