/*
 * Handles events delivered through SessionListener callbacks, applies each one to local state and
 * then tells the main side about the change. Most callbacks do the same steps: reach the
 * CoreContext singleton, write preferences through its data provider stores or rows through the
 * DAO helpers via the content resolver, sometimes send a follow-up request through the manager's
 * event or group handler, and end with a named CoreService.sendToMain broadcast. Group membership
 * and rename events also add a hidden system message through postSystemMessage, which creates the
 * group's conversation and its message table the first time. A logoff after an error is deferred
 * onto a one-shot Timer thread.
 */
package com.obvalin.teatalk.notify;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.client.SessionListener;
import com.dalnetix.broker.handler.AccountHandler;
import com.dalnetix.broker.handler.MessageRouter;
import com.dalnetix.message.Chunk;
import com.dalnetix.message.Settings2;
import com.android.api.d.Logger;
import com.android.api.util.system.PackageUtils;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.GroupDao;
import com.obvalin.teatalk.database.dao.GroupMemberDao;
import com.obvalin.teatalk.database.dao.MessageDao;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.database.dao.SessionDao;
import com.obvalin.teatalk.database.dao.UserDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.contact.db.ViewStateDao;
import com.obvalin.teatalk.store.NotifyDao;
import com.obvalin.teatalk.sync.FavoriteListener;
import com.obvalin.teatalk.sync.MessageDispatcher;
import com.obvalin.teatalk.model.ChatSession;
import com.obvalin.teatalk.model.MessageFactory;
import com.obvalin.teatalk.model.OutgoingMessage;
import com.obvalin.teatalk.conversation.BasicTransfer;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.conversation.ConversationFactory;
import com.obvalin.teatalk.conversation.TransferFactory;
import com.obvalin.teatalk.sync2.SyncContact;
import com.obvalin.teatalk.preferences.ConfigPreferences;
import com.obvalin.teatalk.preferences.UserPreferences;
import com.obvalin.teatalk.receiver.FinAlarmReceiver;
import com.obvalin.teatalkavsdk.guagua.database.provider.SqliteUtils;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ClientEventNotifier implements SessionListener {
	private boolean loggedOut = false;

	@Override
	public void onBinaryData(String avatarId, byte[] data) {
		CoreContext.getInstance().getDataProvider().getAltStore().setSelfCardAvatarId(avatarId);
		long userId = CoreContext.getInstance().activeUser.userId;

		CinMessage msg = AccountHandler.buildNamedRequest(userId, avatarId);
		CoreContext.getInstance().manager.getEventHandler().sendRequest((CinPacket) msg);
	}

	@Override
	public void onBoolChanged(boolean switchValue) {
		CoreContext.getInstance().getDataProvider().getAltStore().setMessageShowPreview(switchValue);
		CoreService.sendToMain("NOTIFY_SET_MESSAGE_PREVIEW", true);

	}

	@Override
	public void onClose() {

		CoreContext.getInstance().getContext();
		CoreContext.getInstance().getDataProvider().getStore().setPcUploadContact(false);
	}

	@Override
	public void onGroupInfo(long groupId, long senderId, long memberId, String groupName, HashMap<Long, String> members) {
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();

		long selfId = CoreContext.getInstance().activeUser.userId;

		Bundle data = new Bundle();
		data.putLong("group_id", groupId);

		ArrayList<Long> userIdList = new ArrayList<Long>();
		String names = groupName;
		if (members.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Long, String> entry : members.entrySet()) {
				long userId = entry.getKey();
				userIdList.add(userId);
				sb.append(entry.getValue()).append(",");
				// the current user was removed: drop the group and its conversation locally
				if (selfId == userId) {
					GroupDao.deleteByGroupId(resolver, groupId);
					GroupMemberDao.deleteByGroupId(resolver, groupId);
					Conversation conversation = SessionDao.getSessionByPeerId(resolver, groupId);
					if (conversation != null) {
						SessionDao.deleteSessionByPeerId(resolver, groupId);
						// The table name is "message" followed by the conversation key, the same
						// name postSystemMessage uses when it creates the table.
						SqliteUtils.dropTable(resolver, "message" + conversation.getKey());
					}
					CoreService.sendToMain("NOTIFY_GROUP_QUIT", 1048579, data);
					return;
				}

				GroupMemberDao.deleteMember(resolver, groupId, userId);
			}
			// Cuts the trailing comma. For example, entries 5→"Ann" and 7→"Bo" build "Ann,Bo," and
			// leave "Ann,Bo". The map is non-empty here, so at least one comma exists.
			names = sb.substring(0, sb.length() - 1).toString();
		} else {
			// With an empty map, only the single memberId is removed, and the system message text
			// keeps groupName in place of a name list.
			GroupMemberDao.deleteMember(resolver, groupId, memberId);
			userIdList.add(memberId);

		}
		data.putSerializable("user_id", userIdList);

		CoreService.sendToMain("NOTIFY_GROUP_MEMBER_CHANGED", 1048578, data);

		// The stored subject is the literal key text with the names appended. No resource lookup
		// happens here.
		postSystemMessage(groupId, "R.string.groupchat_remove" + names);
	}

	@Override
	public void onGroupInfoDetail(long groupId, long senderId, long time, String groupName, HashMap<Long, String> list,
			boolean isJoin) {
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
		long selfId = CoreContext.getInstance().activeUser.userId;
		String names = null;
		ArrayList<Long> userIdList = new ArrayList<Long>();
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<Long, String> item : list.entrySet()) {
			long userId = item.getKey();
			userIdList.add(userId);
			sb.append(item.getValue()).append(",");

			if (!RcsContactDao.existsByUserId(resolver, userId)) {
				ContentValues values2 = new ContentValues();
				values2.put("user_id", userId);
				values2.put("rcs_name", item.getValue());

				RcsContactDao.saveByUserId(resolver, values2, userId);

				Bundle data2 = new Bundle();
				data2.putLong("user_id", userId);
				CoreService.sendToMain("NOTIFY_ADD_USER_TO_DB", 1048576, data2);

				CinMessage inMessage = AccountHandler.buildQuery(userId, 0L);
				CoreContext.getInstance().manager.getEventHandler().sendRequest((CinPacket) inMessage);
			}
		}
		// Runs after the loop, so members are written together even when some of them were just
		// inserted as new contacts above.
		GroupMemberDao.addMembers(resolver, groupId, selfId, userIdList);

		Bundle data = new Bundle();
		data.putLong("group_id", groupId);
		data.putSerializable("user_id", userIdList);
		CoreService.sendToMain("NOTIFY_GROUP_MEMBER_CHANGED", 1048577, data);

		// Both branches join the names the same way and differ only in the message key. The list
		// must hold at least one entry, because the trailing comma is cut with length minus one.
		if (isJoin) {
			names = sb.substring(0, sb.length() - 1).toString();
			postSystemMessage(groupId, "R.string.groupchat_join" + names + groupName);
		} else {
			names = sb.substring(0, sb.length() - 1).toString();
			postSystemMessage(groupId, "R.string.groupchat_qrcode" + names + groupName);
		}
	}

	@Override
	public void onGroupMemberUpdate(long id, long version, long start, long end) {
		UserPreferences userp = CoreContext.getInstance().getDataProvider().getAltStore();
		userp.setDndInterval(end);
		userp.setDndStart(start);
		userp.setSwitchValue(id);
		userp.setSwitchVersion(version);
	}

	@Override
	public void onMediaMessage(long groupId, long senderId, String groupName, int cmd, String message) {

		// 插入群聊到数据库
		ChatSession group = new ChatSession();
		group.id = groupId;
		group.type = cmd;
		group.name = groupName;

		GroupDao.insertGroup(CoreContext.getInstance().getContext().getContentResolver(), group);
		CinMessage infoMessage = MessageRouter.buildRequest(groupId, 0L);
		CoreContext.getInstance().manager.getGroupHandler().sendRequest((CinPacket) infoMessage);

		Bundle data = new Bundle();
		data.putLong("group_id", groupId);
		CoreService.sendToMain("NOTIFY_GROUP_CREATED", 1048576, data);
	}

	@Override
	public void onError(String content) {
		Logger.debug("Network", "cinclientevent--logoff");
		if (content == null || (content != null && content.length() == 0)) {
			content = "R.string.forcelogoutcomment";
		}

		CoreService.sendToMain("NOTIFY_PRE_LOG_OUT", 0);

		scheduleLogoff(content);
	}

	private void scheduleLogoff(String content) {
		// Each call creates its own Timer. The task keeps a reference to that Timer so it can
		// cancel it once it has run. The 5L delay is in milliseconds, and the task runs on the
		// Timer's background thread rather than the caller's.
		Timer timer = new Timer();
		LogoffTask task = new LogoffTask();
		task.logoffContent = content;
		task.timer = timer;
		timer.schedule(task, 5L);
	}

	/**
	 * One-shot logoff job. Both fields must be set before it is scheduled.
	 */
	private class LogoffTask extends TimerTask {
		String logoffContent;
		Timer timer;

		@Override
		public void run() {
			// Cancelling from inside the task lets this run finish and then ends the Timer's
			// thread, so no idle thread is left behind.
			timer.cancel();
			// The error text is stored before logout and before the broadcast, so anything
			// reacting to NOTIFY_LOG_OFF can already read it. When the provider or store is null,
			// the store write is skipped and only the logout and broadcast happen.
			if (CoreContext.getInstance().getDataProvider() != null) {
				ConfigPreferences cpref = CoreContext.getInstance().getDataProvider().getStore();
				if (cpref != null) {
					cpref.setShowLogOffErrorMsg(true);
					cpref.setLogOffErrorMsg(logoffContent);
				}
			}

			CoreContext.getInstance().logout();

			Bundle dataBundle = new Bundle();
			dataBundle.putString("content", logoffContent);

			CoreService.sendToMain("NOTIFY_LOG_OFF", 0, dataBundle);
		}

	}

	@Override
	public void onFileData(int heart_beat, byte[] credential, long start, long end, long mode) {
		Trace.T(heart_beat);
		CoreContext.getInstance().getDataProvider().getAltStore().setCredential(CinUtils.toHex(credential));

		CoreContext.settings.setNetworkState((byte) 2);

		FinAlarmReceiver.resetRetryCount();
		Logger.debug("Network", "Network state: step >> onLogonOK");
		FinAlarmReceiver.setNextFinAlarm(CoreContext.getInstance().getContext(), heart_beat);

		CoreService.sendToMain("NOTIFY_CINCLIENT_LOGON", 1048579);

		long selfId = CoreContext.getInstance().activeUser.userId;
		long selfVersion = CoreContext.getInstance().getDataProvider().getAltStore().getSelfCardVersion();
		CinMessage inMessage = AccountHandler.buildQuery(selfId, selfVersion);
		CoreContext.getInstance().manager.getEventHandler().sendRequest((CinPacket) inMessage);

		UserPreferences userPreferences = CoreContext.getInstance().getDataProvider().getAltStore();
		userPreferences.setDndInterval(end);
		userPreferences.setDndStart(start);
		// A negative mode leaves the stored notify flags as they are, and only zero or above
		// overwrites them.
		if(mode >= 0){
			userPreferences.setNotifyFlags(mode);
		}
		
		// Called after all preference writes, in addition to the setNetworkState call made at the
		// start.
		CoreContext.settings.updateNetworkState((byte) 2);
	}

	@Override
	public void onFlag(boolean flag) {
		UserPreferences userPreferences = CoreContext.getInstance().getDataProvider().getAltStore();
		userPreferences.setLastSeenVisible(flag);

		CoreService.sendToMain("NOTIFY_SET_LAST_SEEN_VISIABLE", true);
	}

	@Override
	public void onGroupJoined(long freeSmsDayQuota, long freeSmsMonthQuota) {
		UserPreferences userp = CoreContext.getInstance().getDataProvider().getAltStore();
		userp.setFreeSmsDayQuota(freeSmsDayQuota);
		userp.setFreeSmsMonthQuota(freeSmsMonthQuota);

		Bundle data = new Bundle();
		data.putLong("KEY", freeSmsDayQuota);
		data.putLong("index", freeSmsMonthQuota);

		CoreService.sendToMain("NOTIFY_FREE_SMS_QUOTA", 1048579, data);
	}

	@Override
	public void onHistory(long folderId, ArrayList<BodyMessage> history) {
		CoreContext.getInstance().dataManager.applyContactChanges(folderId, history);
	}

	@Override
	public void onKeyValue(String message, String url) {
		Logger.debug("Network", "Network state: step >> needToRegister");
		CoreContext.getInstance().logout();

		Bundle data = new Bundle();
		data.putString("address", url);

		if (message == null || (message != null && message.length() == 0)) {
			message = "R.string.settings_forcedupdatesnote";
		}
		if (CoreContext.getInstance().getDataProvider() != null) {
			ConfigPreferences cpref = CoreContext.getInstance().getDataProvider().getStore();
			if (cpref != null) {
				cpref.setShowForceUpgradeErrorMsg(true);
				cpref.setForceUpgradeErrorMsg(message);
				cpref.setForceUpgradeDownloadUrl(url);
			}
		}

		data.putString("content", message);
		CoreService.sendToMain("NOTIFY_ONLY_UPGRADE", 1048583, data);
	}

	@Override
	public void onNamedEvent(long offset, long userId, String phone, String name) {
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("mobile_num", phone);
		values.put("active_status", 1);
		if (!TextUtils.isEmpty(name)) {
			values.put("rcs_name", name);
		}

		RcsContactDao.saveByMobileNum(resolver, values, phone);

		ArrayList<Long> user_id_list = new ArrayList<Long>();
		user_id_list.add(userId);
		Bundle data = new Bundle();
		data.putSerializable("user_id_list", user_id_list);
		CoreService.sendToMain("NOTIFY_USER_ID_REFRESH", 1048581, data);

		ViewStateDao.insertViewState(resolver, userId, phone);

		// The SyncContact fields are filled as the code sets them: avatar holds the name, and
		// displayName holds a fresh random hex id. That same id is later sent as "message_id" so
		// the main side can match the stored notify entry.
		SyncContact item = new SyncContact();
		item.updateTime = System.currentTimeMillis();
		item.favorite = false;
		item.userId = userId;
		item.status = 0;
		item.avatar = name;
		item.displayName = CinUtils.randomUuidHex();
		NotifyDao.insertNotify(resolver, item);

		Bundle data2 = new Bundle();
		data2.putString("message_id", item.displayName);
		data2.putLong("user_id", userId);
		data2.putString("phone_number", phone);

		UserPreferences up = CoreContext.getInstance().getDataProvider().getAltStore();
		up.setSocialNewNotify(true);
		CoreService.sendToMain("NOTIFY_SOCIAL_NEW_NOTIFY", 1048579);
		CoreService.sendToMain("NOTIFY_NEW_USER_ACTIVATE", 1048579, data2);

		// The profile query with version 0 is sent last, after all local writes and both
		// broadcasts.
		CinMessage inMessage = AccountHandler.buildQuery(userId, 0L);
		CoreContext.getInstance().manager.getEventHandler().sendRequest((CinPacket) inMessage);
	}

	@Override
	public void onUserStatus(long groupId, int state) {
		GroupDao.updateMessageType(CoreContext.getInstance().getContext().getContentResolver(), groupId, state);
		Bundle data2 = new Bundle();
		data2.putLong("group_id", groupId);
		CoreService.sendToMain("NOTIFY_GROUP_UPDATE", 1048577, data2);
	}

	@Override
	public void onRemoved(long groupId) {
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
		if (GroupDao.queryByGroupId(resolver, groupId) == null) {
			ChatSession group = new ChatSession();
			group.id = groupId;

			GroupDao.insertGroup(resolver, group);
			CinMessage infoMessage = MessageRouter.buildRequest(groupId, 0L);
			CoreContext.getInstance().manager.getGroupHandler().sendRequest((CinPacket) infoMessage);

			CoreService.sendToMain("NOTIFY_GROUP_LIST_REFRESH", true);
		}

	}

	@Override
	public void onPair(String sipUserName, String reason) {
		Bundle data = new Bundle();
		data.putString("MOBILE_PHONE", sipUserName);
		data.putString("KEY", reason);

		CoreService.sendToMain("NOTIFY_VOIP_BYE", 0, data);
	}

	@Override
	public void onTriple(String sipUserName, String byteBuffer, String token) {
		Bundle data = new Bundle();
		data.putString("MOBILE_PHONE", sipUserName);
		data.putString("KEY", byteBuffer);
		data.putString("token", token);

		CoreService.sendToMain("NOTIFY_VOIP_200", 0, data);
	}

	@Override
	public void onUserLeft(long groupId) {
		CoreContext.getInstance().dataManager.removeUser(groupId);
	}

	@Override
	public void onRetry() {

		CoreContext.getInstance().getContext();

		CoreContext.getInstance().getDataProvider().getStore().setPcUploadContact(false);
	}

	@Override
	public void onDetailedToggle(boolean flag, long sn, boolean accepted, long seq, String name, String phone) {

		Trace.T(String.valueOf(flag) + " " + accepted + " " + seq + " " + name + " " + phone);

		int flaw = 1048581;
		Bundle data = new Bundle();
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
		if (flag) {
			RcsContactDao.clearBlacklist(resolver);
		} else {
			data.putLong("user_id", seq);
			data.putString("phone_number", phone);

			if (accepted) {
				flaw = 1048576;
				boolean blackResult = false;
				// The phone number is tried first, and the user id is tried only when there is no
				// phone and the id is positive. If neither update is attempted, or the one tried
				// returns false, a new contact row with is_black 1 is saved keyed by the phone.
				if (!TextUtils.isEmpty(phone)) {
					blackResult = RcsContactDao.setBlackByMobileNum(resolver, phone, true);
				} else if (seq > 0) {
					blackResult = RcsContactDao.setBlackByUserId(resolver, seq, true);
				}
				if (!blackResult) {
					ContentValues values = new ContentValues();
					values.put("user_id", seq);
					values.put("mobile_num", phone);
					values.put("rcs_name", name);
					values.put("is_black", 1);

					Trace.T("insert black " + seq + " " + phone);
					RcsContactDao.saveByMobileNum(resolver, values, phone);
				}

			} else {// 把黑名单的人移除
				flaw = 1048578;
				// Release always goes by user id, even when a phone was supplied.
				RcsContactDao.setBlackByUserId(resolver, seq, false);
			}
		}

		CoreService.sendToMain("NOTIFY_HANDLE_BLACK_LIST", flaw, data);
	}

	@Override
	public void onSwitch(boolean flag) {
		UserPreferences userPreferences = CoreContext.getInstance().getDataProvider().getAltStore();
		userPreferences.setSocialContentNotifyAlert(flag);

		CoreService.sendToMain("NOTIFY_SET_SOCIAL_CONTENT_NOTIFY", true);

	}

	@Override
	public void onContactSwitch(boolean flag) {
		CoreContext.getInstance().getDataProvider().getAltStore().setSocialContactNotifyAlert(flag);
		CoreService.sendToMain("NOTIFY_SET_SOCIAL_CONTACT_NOTIFY", true);
	}

	@Override
	public void onShareMessage(long groupId, long version, String groupName, long time, int cmd, String message) {
		ChatSession group = new ChatSession();
		group.id = groupId;
		group.name = groupName;
		group.lastTime = time;
		group.type = cmd;
		GroupDao.updateGroup(CoreContext.getInstance().getContext().getContentResolver(), group);

		Bundle data = new Bundle();
		data.putLong("group_id", groupId);
		CoreService.sendToMain("NOTIFY_GROUP_UPDATE", 1048577, data);

		postSystemMessage(groupId, "R.string.groupchat_groupname" + message + groupName);
	}

	@Override
	public void onConnected() {
		Trace.T("Network state: step >> onLogonFailed");
		// State 0 is set first. It becomes -1 only in the branch where the network is gone.
		CoreContext.settings.setNetworkState((byte) 0);

		// The listener may be absent, so stopTask(false) is called only when one is set.
		if (CoreContext.getInstance().listener != null) {
			CoreContext.getInstance().listener.stopTask(false);
		}
		// Unless the network is gone, another attempt is scheduled, using the retry expiry.
		// Otherwise the retry count is reset and no alarm is set.
		if (!CoreContext.settings.isDisconnected()) {
			Trace.T(" net fine");
			FinAlarmReceiver.setNextFinAlarm(CoreContext.getInstance().getContext(), FinAlarmReceiver.getRetryExpire());
		} else {
			Trace.T(" net bad");
			FinAlarmReceiver.resetRetryCount();
			CoreContext.settings.setNetworkState((byte) -1);
		}
	}

	@Override
	public void onDisconnected() {

		CoreContext.getInstance().getDataProvider().getAltStore().setGetUserIdOk(false);

		CoreContext.getInstance().dataManager.reset();
	}

	@Override
	public void onReadReceipt(long id, boolean result, long time) {
		Bundle data = new Bundle();
		data.putLong("user_id", id);
		data.putBoolean("status", result);
		data.putLong("datetime", time);
		CoreService.sendToMain("NOTIFY_CLIENT_STATUS_CHANGED", 1048581, data);
	}

	@Override
	public void onWarning(String message) {
		if (!TextUtils.isEmpty(message)) {
			CoreContext.getInstance().getDataProvider().getStore().setKickOffWarning(message);
		}

		Logger.debug("Network", "Network state: step >> needToRegister");
		UserDao.logoutAll(CoreContext.getInstance().getContext().getContentResolver());
		CoreContext.getInstance().logout();
		CoreService.sendToMain("NOTIFY_LOG_OUT", 1048581);
	}

	@Override
	public void onToggleWithData(boolean added, long key, long value, byte[] data2) {
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
		Bundle data = new Bundle();
		data.putLong("KEY", key);
		if (added) {
			Chunk entry = new Chunk();
			entry.end = value;
			entry.start = key;
			entry.data = data2;

			long selfId = CoreContext.getInstance().activeUser.userId;
			OutgoingMessage item = MessageFactory.create(entry, selfId, 1);
			boolean exists = MessageDao.existsByMsgId(resolver, item.content);
			if (!exists) {
				MessageDao.insertMessage(resolver, item, selfId);
				FavoriteListener.handleFavoriteEntry(resolver, item);
				CoreService.sendToMain("NOTIFY_FAVORITE_MSG_ADD", 1048581, data);
			}

		} else {
			// Deletion is sent to the main side whether or not a row matched the key.
			MessageDao.deleteByKey(resolver, key);
			CoreService.sendToMain("NOTIFY_FAVORITE_MSG_DELETE", 1048581, data);
		}
	}

	@Override
	public void onBatchResult(ArrayList<Long> ids, ArrayList<String> keys, ArrayList<String> values) {

	}

	@Override
	public void onSyncResult(long version, List<Long> id, List<CinMessage> consumers, List<Long> messageIds) {
	}

	@Override
	public void onReset() {
		CoreContext.getInstance().getDataProvider().getStore().setPcUploadContact(true);
		if (!PackageUtils.isInstalled(CoreContext.getInstance().getContext(), "com.obvalin.teatalk")) {
			launchContactUploadPage();
		} else {
			CoreService.sendToMain("NOTIFY_PC_UPLOAD_CONTACT_NOTIFICATION", 1, null);
		}
	}

	private static void launchContactUploadPage() {
		// Opens the contact upload activity by its action string with an empty extras bundle.
		// FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a context
		// that is not an Activity.
		Bundle extras = new Bundle();

		Intent homeIntent = new Intent();
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		homeIntent.setAction("com.obvalin.teatalk.pc.call.upload.contact");

		homeIntent.putExtras(extras);

		CoreContext.getInstance().getContext().startActivity(homeIntent);
	}

	@Override
	public void onTextMessage(long fromConfId, long toUserId, String responseTxt) {

		Bundle data = new Bundle();
		data.putLong("from", fromConfId);
		data.putLong("to", toUserId);
		data.putString("KEY", responseTxt);
		CoreService.sendToMain("NOTIFY_CONF_DELETE_NOTIFY", 0, data);
	}

	@Override
	public void onUpdated(long fromConfId, long toUserId, String sipUserName) {

		Bundle data = new Bundle();
		data.putLong("from", fromConfId);
		data.putLong("to", toUserId);
		data.putString("KEY", sipUserName);
		CoreService.sendToMain("NOTIFY_CONF_BYE", 0, data);
	}

	@Override
	public void onUpdatedDetail(long fromConfId, long toUserId, String sipUserName, String token) {

		Bundle data = new Bundle();
		data.putLong("from", fromConfId);
		data.putLong("to", toUserId);
		data.putString("KEY", sipUserName);
		data.putString("token", token);
		CoreService.sendToMain("NOTIFY_CONF_200", 0, data);
	}

	@Override
	public void onConfAttendeeAddOrDeleteNotify(long fromConfId, long toUserId, long index,
			ArrayList<Settings2> list) {
		Logger.info("zdtest0825", "onConfAttendeeAddOrDeleteNotify..fromConfId : " + fromConfId);
		Bundle data = new Bundle();
		data.putLong("from", fromConfId);
		data.putLong("to", toUserId);
		data.putLong("index", index);
		data.putSerializable("list", list);
		System.out.println("onConfAttendeeAddOrDeleteNotify..fromConfId : " + fromConfId + "..toUserId : " + toUserId);
		CoreService.sendToMain("NOTIFY_CONF_ATTENDEE_ADD_OR_DELETE_NOTIFY", 0, data);
	}

	@Override
	public void onToggle(boolean enabled, long start, long end) {
		UserPreferences userPreferences = CoreContext.getInstance().getDataProvider().getAltStore();
		userPreferences.setDndInterval(end);
		userPreferences.setDndStart(start);

		CoreContext.getInstance().contactManager.refreshAlert();
		CoreContext.getInstance().groupManager.reset();
		CoreContext.getInstance().chatManager.reset();
		CoreService.sendToMain("NOTIFY_SET_DND_RESULT", true);
	}

	// Stores a local system message in the group's conversation, creating the conversation and its table if needed
	private void postSystemMessage(long groupId, String subject) {
		boolean isNew = false;
		// A new conversation starts at sequence 1. An existing one takes the next sequence after
		// the current max local sequence.
		long sequence = 1;
		// The message gets a random hex id as its path. Its text goes in as the key, it is hidden
		// and its size is zero.
		BasicTransfer transfer = (BasicTransfer) TransferFactory.createWithPath(1, CinUtils.randomUuidHex());
		transfer.setKey(subject);
		transfer.setHidden(true);
		transfer.setSize(0L);
		ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
		Conversation conversation = SessionDao.getSessionByPeerId(resolver, groupId);
		if (conversation == null) {
			isNew = true;
			// A missing conversation is created with type 2 and saved before its table exists. The
			// table is then created with IF NOT EXISTS, so a table already present under that name
			// is kept.
			conversation = ConversationFactory.createConversation(groupId, 2);
			SessionDao.insertSession(resolver, conversation);

			SqliteUtils
					.execSql(
							CoreContext.getInstance().getContext()
									.getContentResolver(),
									String.format(
											"CREATE TABLE IF NOT EXISTS message%s (msg_id TEXT,msg_direction INTEGER,msg_content TEXT,msg_type INTEGER,msg_from INT64,msg_to INT64,msg_datatime INT64,msg_local_datatime INT64,msg_thumb_status INTEGER,msg_status INTEGER,msg_file_status INTEGER,msg_read INTEGER,msg_sequence INT64,msg_local_sequence INT64,msg_delete INTEGER,msg_tos BLOB,msg_multimedia BLOB,message_listen INTEGER DEFAULT 0);",
											conversation.getKey()));

		} else {
			// For example, if the highest local sequence in the table is 7, this message gets 8.
			sequence = MessageDao2.getMaxLocalSequence(resolver,
					conversation.getKey()) + 1;
		}
		transfer.setEnd(sequence);
		// Offset and length each read the clock on their own, so the two values can differ by a
		// millisecond.
		transfer.setOffset(System.currentTimeMillis());
		transfer.setLength(System.currentTimeMillis());
		transfer.setCount(1);
		MessageDao2.insertMessage(resolver, transfer, conversation.getKey());

		// The notification code tells a newly created conversation apart from an existing one. The
		// bundle is built from the message's label and the conversation key.
		CoreService.sendToMain("message_received",
				isNew ? 1048582 : 1048576,
						MessageDispatcher.makeMessageBundle(transfer.getLabel(),
								conversation.getKey()));
	}

}
