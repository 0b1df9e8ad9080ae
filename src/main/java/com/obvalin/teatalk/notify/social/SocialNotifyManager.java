/*
 * Keeps an in-memory friend list and a subscription-notification list in step with social
 * broadcasts; it registers for them in the constructor. A friend-list-changed event rebuilds the
 * friend list on a new thread from stored user ids and the contact cache. Delete and add events
 * edit the list in place. Apply, agree and new-user events load a notification by message id and
 * merge it into the notification list. Edits are followed by a UI refresh broadcast, but a rebuild
 * sends one only when refreshPending is set.
 */
package com.obvalin.teatalk.notify.social;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.audiovideo.ContactCache;
import com.obvalin.teatalk.store.NotifyDao;
import com.obvalin.teatalk.store.UserCoverDao;
import com.obvalin.teatalk.model.ContactItem;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.sync2.SyncContact;
import com.obvalin.teatalk.util.RecordConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("DefaultLocale")
/**
 * 消息订阅通知管理
 */
public class SocialNotifyManager implements DataBroadcast.DataBroadcasterListener {

	ContentResolver resolver;
	/**
	 * True while a rebuild is running; onReceive checks it so it does not start a second loader
	 * thread.
	 */
	boolean loading;

	/**
	 * When set, the loader clears it after finishing and sends a contact-list refresh broadcast.
	 */
	boolean refreshPending;
	List<ContactItem> contacts;
	private List<SyncContact> notifications;

	private Comparator<Contact> notificationComparator = new Comparator<Contact>() {
		public int compare(Contact left, Contact right) {
			return compareByName(left, right);
		}

		public int compareByName(Contact left, Contact right) {
			String letter1 = left.getPinyin() == null ? "" : left.getPinyin()
					.toLowerCase();
			String letter2 = right.getPinyin() == null ? "" : right.getPinyin()
					.toLowerCase();
			return letter1.compareTo(letter2);
		}
	};

	/**
	 * Sorts by lower-cased pyname, treating null as the empty string so it comes first: null,
	 * "Bo", "an" become null, "an", "Bo".
	 */
	Comparator<ContactItem> contactComparator = new Comparator<ContactItem>() {
		public int compare(ContactItem left, ContactItem right) {
			return compareByPyName(left, right);
		}

		public int compareByPyName(ContactItem left, ContactItem right) {
			String letter1 = left.pyname == null ? "" : left.pyname
					.toLowerCase();
			String letter2 = right.pyname == null ? "" : right.pyname
					.toLowerCase();
			return letter1.compareTo(letter2);
		}
	};

	private Comparator<SyncContact> socialComparator = new Comparator<SyncContact>() {

		public int compare(SyncContact left, SyncContact right) {

			return compareByUpdateTime(left, right);
		}

		public int compareByUpdateTime(SyncContact left, SyncContact right) {
			// Orders by updateTime, newest first. Equal times return 0.
			return left.updateTime > right.updateTime ? -1 : (left.updateTime < right.updateTime ? 1 : 0);
		}
	};

	private Runnable loader = new Runnable() {

		@Override
		public void run() {
			loading = true;

			// 获取联系人数据
			List<ContactItem> loaded = new ArrayList<ContactItem>();
			List<Long> userIds = UserCoverDao.getUserIds(resolver);

			ContactCache contactCache = RCSAppContext.getInstance()
					.getContactManager();

			// Ids with no primary contact in the cache are skipped, so the list can be shorter
			// than the stored id list.
			for (long userId : userIds) {

				Contact con = contactCache.findPrimaryContact(userId);
				if (con != null) {
					ContactItem contact = RecordConverter.convert(con, 0L);
					loaded.add(contact);
				}
			}
			Collections.sort(loaded, contactComparator);
			// The sorted list replaces contacts in one assignment rather than being filled in
			// place.
			contacts = loaded;
			loading = false;
			if (refreshPending) {
				refreshPending = false;

				RCSAppContext
						.getInstance()
						.getBroadcast()
						.sendBroadcast(
								"NOTIFY_SOCIAL_UI_REFRESH_CONTACT_LIST",
								1048577);
			}

		}
	};

	private BroadcastReceiver receiver;

	public SocialNotifyManager(ContentResolver resolver) {
		this.resolver = resolver;
		registerReceiver4();
	}

	@Override
	public void onReceive(String name, int errstat, Bundle bundle) {
		if ("NOTIFY_SOCIAL_GET_COVER".equals(name)
				|| "NOTIFY_SOCIAL_SET_COVER".equals(name)
				|| "NOTIFY_SOCIAL_APPLY_FRIEND".equals(name)) {
			// Do nothing.
		} else if ("NOTIFY_SOCIAL_DELETE_FRIEND".equals(name)
				|| "NOTIFY_SOCIAL_FRIEND_DELETED".equals(name)) {

			// A delete is applied only once the friend list is loaded and errstat equals 1048579;
			// the removal is then announced to the UI.
			if (contacts != null) {

				if (errstat == 1048579) {
					removeContact(bundle.getLong("user_id"));
					RCSAppContext
							.getInstance()
							.getBroadcast()
							.sendBroadcast(
									"NOTIFY_SOCIAL_UI_REFRESH_CONTACT_LIST",
									1048581);
				}
			}
		} else if ("NOTIFY_SOCIAL_APPLY_FRIEND_HANDLE"
				.equals(name)
				|| "NOTIFY_SOCIAL_APPLY_FRIEND_AGREED"
						.equals(name)) {

			if (errstat == 1048579) {
				addContact(bundle.getLong("user_id"));
			}

			// An agreed application both adds the friend and records the notification; a handled
			// application only adds the friend.
			if ("NOTIFY_SOCIAL_APPLY_FRIEND_AGREED".equals(name)) {
				handleApplyMessage(bundle);
			}

		} else if ("NOTIFY_SOCIAL_FRIEND_LIST_CHANGED"
				.equals(name)) {
			// While a rebuild is running, further change events are dropped instead of starting
			// another thread.
			if (!loading) {
				loading = true;
				new Thread(loader).start();
			}
		} else if ("NOTIFY_SOCIAL_APPLY_FRIEND_RECEIVED"
				.equals(name)) {
			handleApplyMessage(bundle);
		} else if ("NOTIFY_NEW_USER_ACTIVATE".equals(name)) {
			handleApplyMessage(bundle);
		}
	}

	public int getUnreadCount() {
		return NotifyDao.getUnreadNotifyCount(resolver);
	}

	/**
	 * 加入到朋友订阅通知列表
	 * 
	 * @param notification
	 */
	private void upsertNotification(SyncContact notification) {
		// Nothing is merged until the notification list exists.
		if (this.notifications != null) {
			int i;
			boolean replaced = false;
			for (i = 0; i < this.notifications.size(); i++) {
				SyncContact n = this.notifications.get(i);
				// Only a level-0 entry with the same user, status and level is replaced in place,
				// and the list is then re-sorted newest first; any other notification goes to the
				// front.
				if (n.userId == notification.userId && n.status == notification.status
						&& n.level == notification.level) {
					if (notification.level == 0) {
						this.notifications.set(i, notification);
						replaced = true;
						break;
					}
				}
			}

			if (replaced) {
				Collections.sort(this.notifications, socialComparator);
			} else {
				this.notifications.add(0, notification);
			}
		}
	}

	/**
	 * 根據好友 Id 删除好友
	 * 
	 * @param userId
	 *            好友 Id
	 */
	private void removeContact(long userId) {
		if (this.contacts != null) {
			// Scans from the end and removes only the first match it finds, so each call drops at
			// most one entry, even if the id appears twice.
			for (int i = contacts.size() - 1; i >= 0; --i) {
				if (contacts.get(i).id == userId) {
					this.contacts.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * 根據好友 Id 添加好友
	 * 
	 * @param userId
	 *            好友 Id
	 */
	private void addContact(long userId) {
		// Ids of zero or below are ignored, as are ids already in the list, so this method adds no
		// duplicate.
		if (this.contacts != null && userId > 0L) {
			boolean exists = false;
			for (ContactItem item : this.contacts) {
				if (item.id == userId) {
					exists = true;
					break;
				}
			}

			if (!exists) {
				Contact hit = RCSAppContext.getInstance().getContactManager()
						.findPrimaryContact(userId);
				ContactItem c = RecordConverter.convert(hit, 0L);
				this.contacts.add(c);
				Collections.sort(this.contacts, this.contactComparator);

				RCSAppContext
						.getInstance()
						.getBroadcast()
						.sendBroadcast(
								"NOTIFY_SOCIAL_UI_REFRESH_CONTACT_LIST",
								1048581);
			}

		}
	}

	/**
	 * 處理聯系人訂閱通知
	 * 
	 * @param bundle
	 */
	private void handleApplyMessage(Bundle bundle) {
		if (this.notifications != null) {
			// The bundle carries only a message id; the full notification is read from storage
			// with it.
			String messageId = bundle.getString("message_id");
			SyncContact notification = NotifyDao.getNotifyByMessageId(
					this.resolver, messageId);
			if (notification != null) {
				Contact contact = RCSAppContext.getInstance()
						.getContactManager()
						.findPrimaryContact(notification.userId);
				// With no primary contact in the cache, a placeholder holding the user id, with
				// the notification's avatar field as its nickname, is attached instead.
				if (contact == null) {
					contact = new Contact();
					contact.setUserId(notification.userId);
					contact.setRcsUserNickname(notification.avatar);
				}

				notification.contact = contact;

				this.upsertNotification(notification);
			}
		}

		// The refresh broadcast is sent even when no notification was loaded or merged.
		RCSAppContext
				.getInstance()
				.getBroadcast()
				.sendBroadcast(
						"NOTIFY_SOCIAL_UI_REFRESH_CONTACT_NOTIFY_LIST",
						1048581);
	}

	/**
	 * 注册广播接收列表
	 */
	private void registerReceiver4() {
		// The filter lists nine of the names onReceive tests, and the helper's receiver hands
		// matching broadcasts to this listener.
		this.receiver = RCSAppContext.getInstance().getBroadcast()
				.getReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFY_SOCIAL_GET_COVER");
		filter.addAction("NOTIFY_SOCIAL_SET_COVER");

		filter.addAction("NOTIFY_SOCIAL_DELETE_FRIEND");
		filter.addAction("NOTIFY_SOCIAL_APPLY_FRIEND_HANDLE");

		filter.addAction("NOTIFY_SOCIAL_FRIEND_LIST_CHANGED");
		filter.addAction("NOTIFY_SOCIAL_APPLY_FRIEND_RECEIVED");
		filter.addAction("NOTIFY_SOCIAL_APPLY_FRIEND_AGREED");

		filter.addAction("NOTIFY_SOCIAL_FRIEND_DELETED");

		filter.addAction("NOTIFY_NEW_USER_ACTIVATE");

		RCSAppContext.getInstance().getBroadcast()
				.registerReceiver(receiver, filter);
	}

}
