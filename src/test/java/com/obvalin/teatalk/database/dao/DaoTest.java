package com.obvalin.teatalk.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.dalnetix.cintransaction.cinmessage.CinInitializer;
import com.dalnetix.message.Payload;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.conversation.ConversationFactory;
import com.obvalin.teatalk.conversation.TransferFactory;
import com.obvalin.teatalk.database.contract.ConfigKeys;
import com.obvalin.teatalk.database.contract.MessageContract;
import com.obvalin.teatalk.model.ActiveUser;
import com.obvalin.teatalk.preferences.ConfigPreferences;
import com.obvalin.teatalk.sync.FavoriteSyncTask;
import com.obvalin.teatalk.tasks.TaskInfo;
import com.obvalin.teatalkavsdk.guagua.database.provider.common.DBProvider;
import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	@Test
	public void loginUserAndSettingsLiveInTheCommonProvider() {
		Robolectric.buildContentProvider(DBProvider.class).create(DBProvider.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		assertNull(UserDao.getLoginUser(cr));

		ActiveUser user = new ActiveUser();
		user.userId = 42;
		user.name = "alice";
		user.status = 1;
		user.setToken("t");
		UserDao.saveUser(cr, user);
		user.name = "alice2";
		UserDao.updateUser(cr, user);
		ActiveUser stored = UserDao.getLoginUser(cr);
		assertEquals(42, stored.userId);
		assertEquals("alice2", stored.name);
		assertEquals("t", stored.token);
		UserDao.logoutAll(cr);
		assertNull(UserDao.getLoginUser(cr));

		ConfigPreferences prefs = new ConfigPreferences(context, ConfigKeys.CONFIG_PREFERENCES);
		prefs.setServerIpEndpoint("host-a:1");
		prefs.setServerIpEndpoint("host-b:2");
		assertEquals("host-b:2", prefs.getServerIpEndpoint());
	}

	@Test
	public void tasksAndSessionsLiveInTheUserProvider() {
		Robolectric.buildContentProvider(DBUserProvider.class).create(DBUserProvider.AUTHORITY);
		DBUserProvider.initDBUserHelper(RuntimeEnvironment.getApplication(), 42);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		TaskDao.insertTask(cr, new TaskInfo("a", 2, new byte[]{1, 2}));
		TaskDao.insertTask(cr, new TaskInfo("b", 2, new byte[]{3}));
		TaskDao.deleteTask(cr, "a");
		List<TaskInfo> tasks = TaskDao.getAllTasks(cr);
		assertEquals(1, tasks.size());
		assertEquals("b", tasks.get(0).taskId);
		assertEquals(3, ((byte[]) tasks.get(0).data)[0]);

		Conversation session = ConversationFactory.createNamedConversation(7, "bob", 0);
		SessionDao.insertSession(cr, session);
		assertEquals(0, SessionDao.getShownSessions(cr).size());
		SessionDao.showSession(cr, session.getKey(), "test");
		assertEquals("bob", SessionDao.getShownSessions(cr).get(0).getName());
		assertEquals(session.getKey(), SessionDao.getSessionByPeerId(cr, 7).getKey());
		SessionDao.deleteSessionByPeerId(cr, 7);
		assertNull(SessionDao.getSessionByPeerId(cr, 7));
	}

	/** A favorite the server no longer lists is deleted locally, whether or not its content was fetched */
	@Test
	public void favoritesTheServerNoLongerListsAreDeleted() {
		Robolectric.buildContentProvider(DBUserProvider.class).create(DBUserProvider.AUTHORITY);
		DBUserProvider.initDBUserHelper(RuntimeEnvironment.getApplication(), 42);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		CinInitializer.initialize();
		CoreContext.create(RuntimeEnvironment.getApplication());
		CoreContext.getInstance().activeUser = new ActiveUser();
		CoreContext.getInstance().activeUser.userId = 42;
		MessageDao.insertKeys(cr, Arrays.asList(5L), 1);
		ContentValues row = new ContentValues();
		row.put("msg_id", "m6");
		row.put("key", 6L);
		row.put("sync_server", 1);
		cr.insert(MessageContract.CONTENT_URI, row);
		assertEquals(2, MessageDao.queryAllAsMap(cr, 42).size());

		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			new FavoriteSyncTask(new ArrayList<Long>()).run();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(0, MessageDao.queryAllAsMap(cr, 42).size());
	}

	@Test
	public void messageSequencesBeyondIntRangeAreReadWhole() {
		Robolectric.buildContentProvider(DBUserProvider.class).create(DBUserProvider.AUTHORITY);
		DBUserProvider.initDBUserHelper(RuntimeEnvironment.getApplication(), 42);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Payload message = TransferFactory.createWithPath(1, "m1");
		message.setKey("hello");
		message.setStart(3000000000L);
		message.setEnd(300000000000L);
		MessageDao2.insertMessage(cr, message, "s1");
		assertEquals(3000000000L, MessageDao2.getMessageSequence(cr, "s1", "m1"));
		assertEquals(300000000000L, MessageDao2.getMaxLocalSequence(cr, "s1"));
	}
}
