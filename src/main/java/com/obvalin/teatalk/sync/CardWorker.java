/*
 * Handles card and avatar results for user profiles, storing them locally and broadcasting each
 * outcome to the main process. The constructor registers this object with AccountHandler as its
 * own listener, so requests sent through handleCardMessage or sendCardMessage come back through
 * the callbacks below. A FileTransferEvent given to sendCardMessage travels as the transaction's
 * attachment. It is rebroadcast when the card query succeeds and when it fails. Data for the
 * signed-in user goes to the active user, UserDao and the alt-store preferences, while other
 * users' cards go to RcsContactDao.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.os.Bundle;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.broker.handler.AccountHandler;
import com.android.api.d.Logger;
import com.android.api.io.FileUtils2;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.database.dao.UserDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.model.FileTransferEvent;
import com.obvalin.teatalk.contact.RcsUser;
import com.obvalin.teatalk.preferences.UserPreferences;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.io.File;

public class CardWorker extends AccountHandler implements AccountHandler.AccountListener {
	public CardWorker() {
		super();
		// Passing this as the listener routes every result of this handler's transactions back to
		// the callbacks in this class.
		init(CoreContext.getInstance().listener, this);
	}

	public void handleCardMessage(CinMessage message) {
		// The message must really be a CinPacket, or the cast throws.
		sendRequest((CinPacket) message);
	}
	
	public void sendCardMessage(CinMessage message, FileTransferEvent event){
		// The event is attached to the transaction and read back in onQueryResult or onId.
		sendWithObject((CinPacket) message, event);
	}

	@Override
	public void onQueryResult(Transaction trans, long userId, long updateTime, boolean online, byte[] cardBytes, boolean isFromOffLine) {
		Logger.debug("CardWorker", " get card ok userId = " + userId);
		Bundle b = new Bundle();
		// The token key carries whether the result came from offline data, in both branches below.
		b.putBoolean("token", isFromOffLine);
		// Header 19 on the request marks a stranger lookup. The raw card bytes are broadcast but
		// never written to the database, and even an empty non-null array is sent.
		if (trans.getRequest().containsHeader((byte) 19)) {
			Trace.T(userId + " stranger");
			if (cardBytes != null) {
				b.putLong("user_id", userId);
				b.putBoolean("status", online);
				b.putByteArray("content", cardBytes);
				CoreService.sendToMain("NOTIFY_GET_STRANGER_CARD", 1048579, b);
			}
		}
		else {
			// A known user needs non-empty bytes. The card is stored as self or other by comparing
			// against the active user's id, and this broadcast carries no card bytes.
			if (cardBytes != null && cardBytes.length > 0) {
				final ContentResolver contentResolver = CoreContext.getInstance().getContext().getContentResolver();
				if (userId == CoreContext.getInstance().activeUser.userId) {
					Trace.T(userId + " self");
					saveSelfCard(userId, updateTime, cardBytes);
				}
				else {
					Trace.T(userId + " other");
					saveOtherCard(contentResolver, userId, cardBytes);
				}
				b.putLong("user_id", userId);
				b.putBoolean("status", online);
				CoreService.sendToMain("NOTIFY_GET_CARD", 1048579, b);
			}
		}

		// The attachment is replayed whether or not a card was stored. The event's cause is then
		// handed to the contact manager with its status.
		if (trans.getAttachment() != null) {
			Trace.T(userId + " relay send message");
			FileTransferEvent event = (FileTransferEvent) trans.getAttachment();
			CoreService.sendToMain(event.key, event.type, event.extras);
			if (event.cause != null) {
				CoreContext.getInstance().contactManager.onMessage(event.cause, event.status);
			}
		}
	}

	private void saveOtherCard(final ContentResolver contentResolver, long userId, byte[] cardBytes) {
		String activeAccount = CoreContext.getInstance().activeUser.mobileNum;
		RcsUser rcsUser = new RcsUser();
		rcsUser.parseFrom(cardBytes);
		// The update is tried first, and a new contact row is inserted only when the update
		// returns false.
		if (!RcsContactDao.updateRcsData(contentResolver, activeAccount, userId, rcsUser.getName(), rcsUser.getNickname(), rcsUser.getAvatarId(), cardBytes)) {
			RcsContactDao.insertRcsContact(contentResolver, userId, rcsUser.getName(), rcsUser.getNickname(), rcsUser.getAvatarId(), cardBytes);
		}
	}

	private void saveSelfCard(long userId, long updateTime, byte[] cardBytes) {
		RcsUser rcsUser = new RcsUser();
		rcsUser.parseFrom(cardBytes);
		// userId and updateTime come from the query, not the card bytes, so the version saved
		// below equals the updateTime argument.
		rcsUser.setUserId(userId);
		rcsUser.setUpdateTime(updateTime);

		UserPreferences pref = CoreContext.getInstance().getDataProvider().getAltStore();
		// The nickname becomes the active user's name and is written through UserDao before the
		// preferences change.
		CoreContext.getInstance().activeUser.name = rcsUser.getNickname();
		UserDao.updateUser(CoreContext.getInstance().getContext().getContentResolver(), CoreContext.getInstance().activeUser);
		pref.setSelfCardName(rcsUser.getNickname());
		// Card fields map onto preferences by position: remark to mood, type to impresa, status to
		// gender.
		pref.setSelfCardMood(rcsUser.getRemark());
		pref.setSelfCardImpresa(rcsUser.getType());
		pref.setSelfCardGender(rcsUser.getStatus());
		pref.setSelfCardVersion(rcsUser.getUpdateTime());
		pref.setSelfCardAvatarId(rcsUser.getAvatarId());
	}

	@Override
	public void onId(Transaction trans, long userId) {
		// This is the failure path. The attachment is replayed as on success, then NOTIFY_GET_CARD
		// is sent with 1048580 instead of the 1048579 used after a stored card.
		Logger.debug("CardWorker", " get card failed userId = " + userId);
		if (trans.getAttachment() != null) {
			FileTransferEvent event = (FileTransferEvent) trans.getAttachment();
			CoreService.sendToMain(event.key, event.type, event.extras);

			if (event.cause != null) {
				CoreContext.getInstance().contactManager.onMessage(event.cause, event.status);
			}
		}
		Bundle b = new Bundle();
		b.putLong("user_id", userId);
		CoreService.sendToMain("NOTIFY_GET_CARD", 1048580, b);
	}

	@Override
	public void onRecordResult(Transaction trans, BodyMessage body, long version) {
		UserPreferences pref = CoreContext.getInstance().getDataProvider().getAltStore();
		CinMessage message = CinUtils.decodeMessage(body);
		// Each parameter type from 0x42 to 0x46 updates one self-card field and other types are
		// skipped. A repeated type overwrites the earlier value.
		for (CinParameter p : message.getParameters()) {
			switch (p.getType()) {
			case 0x42: {
				String remark = p.getString();
				// As in saveSelfCard, a new name also updates the active user and its database
				// row.
				CoreContext.getInstance().activeUser.name = remark;
				UserDao.updateUser(CoreContext.getInstance().getContext().getContentResolver(), CoreContext.getInstance().activeUser);
				pref.setSelfCardName(remark);
			}
				break;
			case 0x43:
				pref.setSelfCardMood(p.getString());
				break;
			case 0x44:
				pref.setSelfCardImpresa((int) p.getLong());
				break;
			case 0x45:
				pref.setSelfCardGender((int) p.getLong());
				break;
			case 0x46:
				pref.setSelfCardAvatarId(p.getString());
				break;
			default:
				break;
			}
		}

		// The version is stored even when no parameter matched.
		pref.setSelfCardVersion(version);
		CoreService.sendToMain("NOTIFY_UPDATE_SELF_CARD", true);
	}

	@Override
	public void onTextResult(Transaction trans, String text) {
		CoreService.sendToMain("NOTIFY_UPDATE_SELF_CARD", false);
	}

	@Override
	public void onPayloadResult(Transaction trans, long userId, String avatarId, int status, byte[] data, String key) {
		if (data != null) {
			String savePath = AppConfig.getAvatarPath(userId, avatarId, true);
			Logger.debug("CardWorker", "file path = " + savePath);
			FileUtils2.writeFileBytes(new File(savePath), data);
			// The file is always written first. The stored avatar id and the thumb broadcast
			// change only when key is null or differs: key a1 with avatarId a2 updates, while key
			// a2 with avatarId a2 does not.
			if (key == null || !key.equals(avatarId)) {
				if (userId == CoreContext.getInstance().activeUser.userId) {
					CoreContext.getInstance().getDataProvider().getAltStore().setSelfCardAvatarId(avatarId);
				}
				else {
					RcsContactDao.updateAvatar(CoreContext.getInstance().getContext().getContentResolver(), userId, avatarId);
				}
				Bundle b = new Bundle();
				b.putLong("user_id", userId);
				b.putString("KEY", avatarId);
				CoreService.sendToMain("NOTIFY_GET_USER_AVATAR_THUMB", 1048579, b);
			}

			Bundle b = new Bundle();
			b.putLong("user_id", userId);
			b.putString("path", savePath);
			// The status is cached under the avatar id before the saved path is broadcast.
			CoreContext.getInstance().getDataProvider().getCache().storeInt(avatarId, status);
			CoreService.sendToMain("NOTFIY_AIDL_TRANSACTION", 1048579, b);
		}
		else {
			// 服务器无头像
			Bundle b = new Bundle();
			b.putLong("user_id", userId);
			CoreService.sendToMain("NOTFIY_AIDL_TRANSACTION", 1048580, b);
		}
	}

	@Override
	public void onFlagText(boolean hasContent, Transaction trans, String content) {
		if (hasContent) {
			try {
				CoreContext.getInstance().getDataProvider().getAltStore().setSelfCardAvatarId(content);
				CoreService.sendToMain("NOTIFY_UPDATE_SELF_AVATAR", true);
			} catch (Exception e) {
				Logger.debug("CardWorker", "save portrait failed ! ");
				e.printStackTrace();
				CoreService.sendToMain("NOTIFY_UPDATE_SELF_AVATAR", false);
			}
		} else {
			CoreService.sendToMain("NOTIFY_UPDATE_SELF_AVATAR", false);
		}
	}

	@Override
	public void onFlagEvent(boolean isOk, Transaction trans) {
		if (!isOk) {
			NotifyUtil.showNotice(getPayloadString(trans), trans);
		}
		else {
			// On success the stored avatar id is cleared to null. On failure a notice built from
			// the payload is shown and the id is kept.
			CoreContext.getInstance().getDataProvider().getAltStore().setSelfCardAvatarId(null);
		}
		CoreService.sendToMain("NOTIFY_UPDATE_SELF_AVATAR", isOk);
	}

}
