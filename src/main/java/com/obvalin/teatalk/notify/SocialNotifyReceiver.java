/*
 * Handles pushed social events by turning each into local database writes plus broadcasts to the
 * main process through CoreService.sendToMain. onSocialMessage decodes the header message and
 * saves the topic version. It then builds one of three record kinds from the header's parameters
 * or from a second body message, stores it through CommentDao and schedules a notice through the
 * chat manager. The friend callbacks build a SyncContact notice row, pass the refreshed unread
 * count to the group manager and set the social-new-notify flag in the alt store before
 * broadcasting.
 */
package com.obvalin.teatalk.notify;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.client.NotifyListener;
import com.dalnetix.broker.handler.codec.ResponseParser;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.store.CommentDao;
import com.obvalin.teatalk.store.NotifyDao;
import com.obvalin.teatalk.store.TopicSummaryDao;
import com.obvalin.teatalk.store.UserCoverDao;
import com.obvalin.teatalk.message.send.ImageMessageSender;
import com.obvalin.teatalk.sync2.SyncContact;
import com.obvalin.teatalk.sync2.SyncRecord;
import com.obvalin.teatalk.sync2.SyncToken;
import com.obvalin.teatalk.sync2.TypeOneRecord;
import com.obvalin.teatalk.sync2.TypeThreeRecord;
import com.obvalin.teatalk.sync2.TypeTwoRecord;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;

/**
 * <p>用于接收推送的社交消息和社交事件通知</p>
 */
public class SocialNotifyReceiver implements NotifyListener {

	// 用于接收社交消息，并解析不同类型的动态
	@Override
	public void onSocialMessage(int type, long userId, long messageId, ArrayList<BodyMessage> messages) {
		// The first body message always carries the header. Types 2 and 3 also read index 1, so
		// for those types a list with only one element throws.
		CinMessage message = CinUtils.decodeMessage(messages.get(0));// 协议头

		long topicId = message.getHeader((byte)18).getLong();// 动态id
		
		long version = message.getHeader((byte)21).getLong();// 动态版本号

		ResponseParser.parseResponse(new ImageMessageSender(topicId), message);

		SyncRecord record = null;
		long chatId = 0;

		switch (type) {
		case 1:
		{
			record = new TypeOneRecord();
			TypeOneRecord newRecord = (TypeOneRecord) record;

			// Type 1 takes all its fields from the header's own parameter list. Parameter 1 gives
			// the source user, parameter 6 the timestamp, and other parameter types are skipped.
			for (CinParameter cinParameter : message.getParameters())// 遍历并解析cin协议参数列表
			{
				switch (cinParameter.getType()) {
				case 1:
					newRecord.sourceId = cinParameter.getLong();
					break;
				case 18:// 动态id
					newRecord.version = cinParameter.getLong();
					break;
				case 6:// 说说时间
					newRecord.timestamp = cinParameter.getLong();
				default:
					break;
				}
			}
			// The topic id from header 18 is written after the loop, so it replaces any value the
			// loop stored from parameter 18.
			newRecord.version = topicId;
			// For example, a clock reading of 1700000000000 gives a record id of -1700000000000,
			// which is later sent as KEY in the bundle.
			newRecord.recordId = -1 * System.currentTimeMillis();// 以当前时间的负值作为记录id

			chatId = newRecord.sourceId;
		}
			break;
		case 2:
		{
			CinMessage body = CinUtils.decodeMessage(messages.get(1));

			record = new TypeTwoRecord();
			TypeTwoRecord commentRecord = (TypeTwoRecord) record;
			commentRecord.version = topicId;
			commentRecord.recordId = body.getHeader((byte)22).getLong();
			commentRecord.targetId = body.getHeader((byte)1).getLong();
			// Header 2 is optional and its absence is stored as a count of -1. Headers 22, 1 and 6
			// are read without a null check.
			if (body.getHeader((byte) 2) != null) {
				commentRecord.count = body.getHeader((byte) 2).getLong();
			} else {
				commentRecord.count = -1;
			}

			commentRecord.timestamp = body.getHeader((byte)6).getLong();
			commentRecord.label = body.getBody().getString();

			chatId = commentRecord.targetId;
		}
			break;
		case 3:
		{
			CinMessage body = CinUtils.decodeMessage(messages.get(1));

			record = new TypeThreeRecord();
			TypeThreeRecord deleteRecord = (TypeThreeRecord) record;
			deleteRecord.version = topicId;
			deleteRecord.recordId = body.getHeader((byte)22).getLong();
			// For a deletion, header 1 of the second message fills groupId, which then becomes the
			// user id reported in the bundle.
			deleteRecord.groupId = body.getHeader((byte)1).getLong();

			deleteRecord.timestamp = body.getHeader((byte)6).getLong();

			chatId = deleteRecord.groupId;
		}
			break;
		default:
			break;

		}// end of switch

		// The topic version is saved for every type, unknown ones included, before the null check
		// below ends processing.
		TopicSummaryDao.updateTopicVersion(CoreContext.getInstance()
				.getContext().getContentResolver(), topicId, version);
		// An unknown type stops here, so nothing is stored, scheduled or broadcast for it.
		if (record == null) {
			return;
		}
		CommentDao.insertComment(CoreContext.getInstance().getContext()
				.getContentResolver(), record);
		CoreContext.getInstance().chatManager.scheduleNotify(record);

		Bundle data = new Bundle();
		data.putLong("TOPIC_ID", topicId);
		data.putLong("KEY", record.recordId);
		data.putLong("user_id", chatId);
		// The flag is set before the two broadcasts: first a generic new-notify without data, then
		// the at-received event carrying topic, record id and user.
		CoreContext.getInstance().getDataProvider().getAltStore().setSocialNewNotify(true);
		CoreService.sendToMain("NOTIFY_SOCIAL_NEW_NOTIFY", 1048579);
		CoreService.sendToMain("NOTIFY_SOCIAL_AT_RECEIVED", 1048579, data);
	}

	@Override
	public void onNewTopic(long topicId, long timestamp, String topicName) {
		CoreContext.getInstance().getDataProvider().getAltStore().setSocialNewTopic(true);
		CoreService.sendToMain("NOTIFY_SOCIAL_NEW_TOPIC", 1048579);

	}

	@Override
	public void onFriendApply(long userId, String nickName, String msg, long timestamp) {
		// A friend request becomes a notice row with level 0 and status 1, while the agreed
		// callback uses level 1 and status 2.
		SyncContact contact = new SyncContact();
		// displayName holds a random hex id that is later sent as message_id. The avatar field
		// holds the nickname.
		contact.displayName = CinUtils.randomUuidHex();
		contact.updateTime = timestamp;
		contact.userId = userId;
		contact.avatar = nickName;
		contact.favorite = false;
		contact.level = 0;
		contact.status = 1;

		ContentResolver resolver = CoreContext.getInstance().getContext()
				.getContentResolver();
		NotifyDao.insertNotifyIfAbsent(resolver, contact);

		// The count is read after the insert, so any row just written is included in what the
		// group manager receives.
		int unreadNotifyCount = NotifyDao.getUnreadNotifyCount(resolver);
		CoreContext.getInstance().groupManager.scheduleNotify(contact, unreadNotifyCount);

		// A contact row holding only the user id and nickname is written only when none exists. An
		// existing row is left as it is, and no add-user broadcast is sent.
		boolean hasRcsContact = RcsContactDao.existsByUserId(resolver, userId);
		if (!hasRcsContact) {
			ContentValues cv = new ContentValues();
			cv.put("user_id", userId);
			cv.put("rcs_name", nickName);
			RcsContactDao.saveByUserId(resolver, cv, userId);

			Bundle data = new Bundle();
			data.putLong("user_id", userId);
			CoreService.sendToMain("NOTIFY_ADD_USER_TO_DB",
					1048576, data);
		}

		Bundle data = new Bundle();
		data.putLong("user_id", userId);
		data.putString("message_id", contact.displayName);
		CoreContext.getInstance().getDataProvider().getAltStore().setSocialNewNotify(true);
		CoreService.sendToMain("NOTIFY_SOCIAL_NEW_NOTIFY", 1048579);
		CoreService.sendToMain("NOTIFY_SOCIAL_APPLY_FRIEND_RECEIVED",
				1048579, data);
	}

	@Override
	public void onFriendApplyAgreed(long userId, String nickName, long timestamp) {
		ContentResolver resolver = CoreContext.getInstance().getContext()
				.getContentResolver();
		// Before the notice is written, a SyncToken whose cursorId is the user id is saved as the
		// user cover; onFriendDeleted removes it by the same id.
		SyncToken token = new SyncToken();
		token.cursorId = userId;
		UserCoverDao.saveUserCover(resolver, token);

		SyncContact contact = new SyncContact();
		contact.displayName = CinUtils.randomUuidHex();
		contact.updateTime = timestamp;
		contact.userId = userId;
		contact.avatar = nickName;
		contact.favorite = false;
		contact.level = 1;
		contact.status = 2;

		NotifyDao.insertNotify(resolver, contact);

		int unreadNotifyCount = NotifyDao.getUnreadNotifyCount(resolver);
		CoreContext.getInstance().groupManager.scheduleNotify(contact, unreadNotifyCount);

		Bundle data = new Bundle();
		data.putLong("user_id", userId);
		data.putString("message_id", contact.displayName);
		CoreContext.getInstance().getDataProvider().getAltStore().setSocialNewNotify(true);
		CoreService.sendToMain("NOTIFY_SOCIAL_NEW_NOTIFY", 1048579);
		CoreService.sendToMain("NOTIFY_SOCIAL_APPLY_FRIEND_AGREED",
				1048579, data);
	}

	@Override
	public void onFriendDeleted(long userId) {
		ContentResolver resolver = CoreContext.getInstance().getContext()
				.getContentResolver();
		// Only the user cover is removed. Notice and contact rows stay, and the new-notify flag is
		// not raised.
		UserCoverDao.deleteUserCover(resolver, userId);

		Bundle data = new Bundle();
		data.putLong("user_id", userId);
		CoreService.sendToMain("NOTIFY_SOCIAL_FRIEND_DELETED",
				1048579, data);
	}

}
