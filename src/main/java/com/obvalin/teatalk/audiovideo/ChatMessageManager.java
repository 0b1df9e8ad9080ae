/*
 * Keeps the in-memory message list of the open conversation in step with the message database and
 * with broadcasts from the rest of the app. The constructor calls initialize, which registers this
 * object for eight broadcast actions once, guarded by the enabled flag it inherits. onReceive
 * sends each action to code that reloads a window of messages from MessageDao2, appends a new
 * message, updates status or transfer progress, clears the list or removes one entry. The branches
 * that change the list end by broadcasting a refresh action so the screen redraws. The history
 * loaders query in AsyncTask.doInBackground and rebuild the shared list in onPostExecute, and they
 * share earliestMessageTime with reloadTask.
 */
package com.obvalin.teatalk.audiovideo;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.dalnetix.broker.handler.FileHandler;
import com.dalnetix.message.Payload;
import com.android.api.broadcast.DataBroadcast;
import com.android.api.util.app.AppStateUtils;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalk.conversation.TransferBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 消息管理者类
 * 该类负责管理当前会话中的{@link Payload}列表，可以动态改变 {@link Payload}中
 * 的内容
 */
public class ChatMessageManager extends ToggleState implements DataBroadcast.DataBroadcasterListener {
	// 聊天会话消息列表
	List<Payload> messageList = null;

	/**
	 * Set once in registerBroadcasts from the app broadcast helper, wrapping this object as the
	 * listener.
	 */
	private BroadcastReceiver receiver;
	private boolean loaded = false;
	/**
	 * Fetched in the constructor; handleNewMessage uses it to tell whether the lock screen is
	 * restricting input.
	 */
	private KeyguardManager keyguardManager;
	/**
	 * Set in handleNewMessage when a message for the open conversation arrives while the lock
	 * screen is up.
	 */
	private boolean keyguardPending;
	
	/** 当前加载消息的序号上限 */
	public long earliestMessageTime;

	private int messageLimit;
	/**
	 * Passed to every MessageDao2 call in this class.
	 */
	ContentResolver contentResolver;

	private int[] pageSizes = { 16, 22, 28 };

	private String sessionId = "";

	// 重新加载当前会话的消息列表
	private Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			// Rebuilds messageList from the database. The window ends at the current session's
			// highest local sequence and starts 20 hundreds below it.
			long from = 0;
			if (messageList != null) {
				Conversation session = null;
				if (RCSAppContext.getInstance().getSessionManager() != null) {
					session = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
				}
				if (session != null) {
					earliestMessageTime = MessageDao2.getMaxLocalSequence(contentResolver, session.getKey());
				}
				if (earliestMessageTime > 0) {
					// Integer division drops the remainder: 5350 gives (53 - 20) * 100 = 3300, so
					// rows 3300 to 5350 are read. With 1500 the result is -500, so from stays 0.
					long dueTo = (((earliestMessageTime / 100) - 20) * 100);
					if (dueTo >= 0) {
						from = dueTo;
					}
				}
				Trace.T("aaa 50 -->" + messageList.size());
				// The list is emptied before refilling so no entries from the previous window
				// remain.
				messageList.clear();
				List<Payload> rslt = MessageDao2.loadMessagesInSequenceRange(contentResolver, session.getKey(), from, earliestMessageTime);
				// With more than 20 rows, walk from the newest end and stop once 20 rows with a
				// status other than 1 have been counted. Status-1 rows in that span are added
				// without being counted, and locked rows are counted but not added. For example,
				// 25 rows with two status-1 rows among the newest 22 yield those 22 rows.
				if (rslt.size() > 20) {
					int stored = 0;
					for (int i = rslt.size() - 1; i >= 0 && stored < 20; --i) {
						Payload msg = rslt.get(i);
						if (msg.getStatus() != 1) {
							stored++;
						}
						if (!msg.isLocked()) {
							Trace.T("aaaa 10 -->" + messageList.size());
							// Walking backwards and inserting at index 0 leaves the list oldest
							// first.
							messageList.add(0, msg);
						}
					}
				} else {
					for (int i = rslt.size() - 1; i >= 0; --i) {
						Payload msg = rslt.get(i);
						if (!msg.isLocked()) {
							messageList.add(0, msg);
							Trace.T("aaaa 11 -->" + messageList.size());
						}
					}
				}
				Trace.T("aaa 62 -->" + messageList.size());
				// Sort by end value, then tell the screen with id 1048583, the same id both
				// history loaders use.
				sortMessages(messageList);
				RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048583);
			}
		}
	};

	/**
	 * Registers for broadcasts, keeps the resolver used by the database calls, and fetches the
	 * keyguard service that handleNewMessage needs.
	 */
	public ChatMessageManager(ContentResolver resolver) {
		initialize();
		this.contentResolver = resolver;
		keyguardManager = (KeyguardManager)RCSAppContext.getInstance().getContext().getSystemService(Context.KEYGUARD_SERVICE);
	}

	/**
	 * 接受广播后处理 注意使用的是广播
	 */
	@Override
	public void onReceive(String action, int id, Bundle extras) {
		Trace.T(action + " " + id + " " + (extras == null ? "" : extras.toString()));
		// These two extras are read up front for every action; an action that does not carry them
		// gets null.
		String sessionId = extras.getString("session_id");
		String messageId = extras.getString("message_id");

		if ("message_received".equals(action)) {
			// A true status extra becomes needNotification false, which handleNewMessage passes to
			// the inform manager's setEnabled.
			handleNewMessage(id, sessionId, messageId, !extras.getBoolean("status"));
		} else if ("message_status_changed".equals(action)) {
			int status = extras.getInt("status");
			// The datetime extra becomes the message offset, and DIRECTION selects whether
			// priority or limit is updated.
			handleStatusChanged(sessionId, messageId, extras.getLong("datetime"),
					status, extras.getBoolean("DIRECTION"));
		} else if ("message_trans_process".equals(action)) {
			// The index extra becomes the transfer position or page size, and POSITION becomes the
			// total count.
			handleTransProgress(sessionId, messageId, extras.getInt("index"),
					extras.getInt("POSITION"), extras.getBoolean("DIRECTION"));
		} else if ("NOTIFY_GET_HISTORY_MSG".equals(action)) {
			// 获得历史消息
			long userId = extras.getLong("user_id");
			// History replies are dropped while no conversation list is loaded.
			if (messageList == null) {
				return;
			}
			Conversation sess = null;
			if (RCSAppContext.getInstance().getSessionManager() != null) {
				sess = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
			}
			// A reply applies only when the current session's timestamp equals the user_id extra.
			if (sess != null && sess.getTimestamp() == userId) {
				// 对于自己存在的会话
				if (extras.getBoolean("status") == true) {
					// With status true, ids 1048580 and 1048577 are ignored. Any other id reloads
					// the newest window the same way reloadTask does.
					if (id != 1048580 && id != 1048577) {
						// The query runs on a background thread; the list is rebuilt in
						// onPostExecute, which AsyncTask runs on the main thread.
						new AsyncTask<Integer, Void, List<Payload>>() {
							@Override
							protected List<Payload> doInBackground(Integer... defaults) {
								List<Payload> rslt = null;
								Conversation session = null;
								if (messageList != null) {
									if (RCSAppContext.getInstance().getSessionManager() != null) {
										session = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
									}
									if (session != null) {
										earliestMessageTime = MessageDao2.getMaxLocalSequence(contentResolver, session.getKey());
									}
									long from = 0;
									if (earliestMessageTime > 0) {
										long dueTo = (((earliestMessageTime / 100) - 20) * 100);
										if (dueTo >= 0) {
											from = dueTo;
										}
									}
									rslt = MessageDao2.loadMessagesInSequenceRange(contentResolver, session.getKey(), from, earliestMessageTime);
								}
								return rslt;
							}

							@Override
							protected void onPostExecute(List<Payload> rslt) {
								super.onPostExecute(rslt);
								// 保留优先级为5的消息，重新加载后追加到末尾
								List<Payload> kept = new ArrayList<Payload>();
								// Priority-5 entries are set aside before the clear and added back
								// afterwards, so they survive a reload that does not return them.
								for (Payload pm : messageList) {
									if (pm.getPriority() == 5) {
										kept.add(pm);
									}
								}
								if (messageList != null) {
									Trace.T("aaa 61 -->" + messageList.size());
									messageList.clear();
								} else {
									messageList = new ArrayList<Payload>();
								}
								// Same 20-row counting as in reloadTask.
								if (rslt.size() > 20) {
									int stored = 0;
									for (int i = rslt.size() - 1; i >= 0 && stored < 20; --i) {
										Payload msg = rslt.get(i);
										if (msg.getStatus() != 1) {
											stored++;
										}
										if (!msg.isLocked()) {
											Trace.T("aaaa 1 -->" + messageList.size());
											messageList.add(0, msg);
										}
									}
								} else {
									for (int i = rslt.size() - 1; i >= 0; --i) {
										Payload msg = rslt.get(i);
										if (!msg.isLocked()) {
											Trace.T("aaaa 2 -->" + messageList.size());
											messageList.add(0, msg);
										}
									}
								}
								for (Payload pm : kept) {
									// Matching by label keeps a kept entry from being added twice
									// when the reload already returned it.
									if (findMessageInList(pm.getLabel()) == null) {
										Trace.T("aaaa 3 -->" + messageList.size());
										messageList.add(pm);
									}
								}
								// Kept entries were appended at the end, so the sort puts them
								// back in end-value order.
								sortMessages(messageList); // 此处实词需要排序的
								RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048583);
							}
						}.execute(0);
					}
				} else if (id == 1048579) {
					// 获得的更多消息
					final long index = extras.getLong("index");
					// With status false and id 1048579, an older page is loaded. The window ends
					// at index * 100, so index 40 reads rows 2000 to 4000.
					new AsyncTask<Integer, Void, List<Payload>>() {
						@Override
						protected List<Payload> doInBackground(Integer... defaults) {
							List<Payload> rslt = null;
							if (messageList != null) {
								Conversation session = null;
								if (RCSAppContext.getInstance().getSessionManager() != null) {
									session = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
								}
								if (session != null) {
									// earliestMessageTime is replaced only while a current session
									// exists; otherwise the previous value sets the window.
									earliestMessageTime = index * 100;
								}
								long from = 0;
								if (earliestMessageTime > 0) {
									long dueTo = (((earliestMessageTime / 100) - 20) * 100);
									if (dueTo >= 0) {
										from = dueTo;
									}
								}
								rslt = MessageDao2.loadMessagesInSequenceRange(contentResolver, session.getKey(), from, earliestMessageTime);
							}
							return rslt;
						}

						@Override
						protected void onPostExecute(List<Payload> rslt) {
							super.onPostExecute(rslt);
							// Existing entries are keyed by end value. HashMap.put returns null
							// only for a key not yet present, so a row whose end value is already
							// listed is not added again.
							HashMap<Long, Payload> existing = new HashMap<Long, Payload>();
							Trace.T("aaa 21 -->" + messageList.size());
							for (Payload msg : messageList) {
								existing.put(msg.getEnd(), msg);
							}
							if (rslt.size() > 20) {
								int stored = 0;
								for (int i = rslt.size() - 1; i >= 0 && stored < 20; --i) {
									Payload msg = rslt.get(i);
									if (msg.getStatus() != 1) {
										stored++;
									}
									// For a duplicate key the map entry is replaced but the list
									// is not touched.
									if (!msg.isLocked() && (existing.put(msg.getEnd(), msg) == null)) {
										Trace.T("aaaa 4 -->" + messageList.size());
										messageList.add(0, msg);
									}
								}
							} else {
								for (int i = rslt.size() - 1; i >= 0; --i) {
									Payload msg = rslt.get(i);
									if (!msg.isLocked() && (existing.put(msg.getEnd(), msg) == null)) {
										Trace.T("aaaa 5 -->" + messageList.size());
										messageList.add(0, msg);
									}
								}
							}
							Trace.T("aaa 22 -->" + messageList.size());
							sortMessages(messageList);
							RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048583);
						}
					}.execute(0);
				}
			}
		}
		else if ("NOTIFY_MESSAGE_STATUS_SYNC".equals(action)) { //消息状态同步
			Conversation sess = null;
			if (RCSAppContext.getInstance().getSessionManager() != null) {
				sess = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
			}
			// A status sync needs no list change, only a redraw for the open conversation.
			if (sess != null && sess.getKey().equals(sessionId)) {
				RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048581);
			}
		}
		else if ("NOTIFY_SESSION_CLEAR_MSG".equals(action)) {
			Conversation sess = null;
			if (RCSAppContext.getInstance().getSessionManager() != null) {
				sess = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
			}
			// Only the in-memory list is emptied here; the broadcast that triggered this carries
			// the clear itself.
			if (sess != null && sess.getKey().equals(sessionId) && messageList != null) {
				Trace.T("aaa 72 -->" + messageList.size());
				messageList.clear();
				RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048581);
			}
		}
		else if ("NOTIFY_MESSAGE_GET_UNARRIVED".equals(action)) {
			Conversation sess = null;
			if (RCSAppContext.getInstance().getSessionManager() != null) {
				sess = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
			}
			if (sess != null && sess.getKey().equals(sessionId) && messageList != null) {
				// The index extra is a list of longs; the map serves only as a set for lookups.
				ArrayList<Long> arr = (ArrayList<Long>) extras.getSerializable("index");
				HashMap<Long, Integer> map = new HashMap<Long, Integer>();
				for (long msg : arr) {
					map.put(msg, 0);
				}
				for (int i = 0; i < messageList.size(); i++) {
					Payload message = messageList.get(i);
					// Entries with count 0 and priority 1 whose start value is absent from the
					// list move to priority 2. With the list {7, 9}, an entry with start 8 changes
					// and one with start 9 does not.
					if (message != null && message.getCount() == 0 && message.getPriority() == 1
							&& !map.containsKey(message.getStart())) {
						message.setPriority(2);
					}
				}
				RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048581);
			}
		}
		else if ("NOTIFY_MESSAGE_DELETE_SINGLE".equals(action)) {
			// The list is edited only for id 1048579 in the open conversation; the follow-up
			// broadcast below goes out for every id.
			if (id == 1048579) {
				Conversation sess = null;
				if (RCSAppContext.getInstance().getSessionManager() != null) {
					sess = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
				}
				if (sess != null && sess.getKey().equals(sessionId) && messageList != null) {
					// The index extra is a position in messageList, not a message id.
					int index = extras.getInt("index");
					Payload message = messageList.get(index);
					// isTransaction is false, so only the in-memory entry goes and the database
					// row stays.
					removeMessage(message, sessionId, index, false);
				}
			}
			RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_DELETE_SINGLE_REFRESH", id);
		}
	}

	/**
	 * 对消息进行排序
	 */
	public List<Payload> sortMessages(List<Payload> rslt) {
		Trace.T("aaa 74   "+rslt.size());
		// Sorts in place by end value, ascending, and returns the same list. Comparing the sign
		// avoids narrowing a long difference to int, which could overflow. Collections.sort is
		// stable, so equal end values keep their order.
		Collections.sort(rslt, new Comparator() {
			@Override
			public int compare(Object messageA, Object messageB) {
				return compareByTime((Payload) messageA, (Payload) messageB);
			}

			public int compareByTime(Payload messageA, Payload messageB) {
				long diff = messageA.getEnd() - messageB.getEnd();
				return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
			}
		});
		return rslt;
	}

	public void clearSession(String sessionId) {
		if (RCSAppContext.getInstance().getSessionManager() != null) {
			// Reports no unread messages first, then marks every message of the session read in
			// the database.
			RCSAppContext.getInstance().getSessionManager().notifyUnreadChanged(false);
		}
		MessageDao2.markAllRead(contentResolver, sessionId);
	}

	/**
	 * 某个会话下未读消息数量
	 * 
	 * @param sessionId
	 *            会话ID
	 * @return int 某个会话下未读消息数量
	 */
	public int getMessageCount(String sessionId) {
		return MessageDao2.getUnreadMessageCount(contentResolver, sessionId);
	}

	/**
	 * 获得某个会话消息
	 * 
	 * @param sessionId
	 *            会话ID
	 * @return Payload 某个会话下的最后一条消息
	 */
	public Payload getMessage(String sessionId) {
		// Returns the session's last stored message.
		return MessageDao2.getLastMessage(contentResolver, sessionId);
	}

	/**
	 * 获取草稿消息
	 * @param sessionId 会话ID
	 * @return Payload 某个会话下的草稿消息
	 */
	public Payload getLastMessage(String sessionId) {
		// Despite the method name, this returns the session's draft message.
		return MessageDao2.getDraftMessage(contentResolver, sessionId);
	}

	/**
	 * 处理收到新消息
	 */
	private void handleNewMessage(int type, String sessionId, String messageId, boolean needNotification) {
		// Looks the message up by session and id; nothing happens if it is not found.
		Payload payload = MessageDao2.findMessage(contentResolver, sessionId, messageId);
		SessionManager sessionManager = RCSAppContext.getInstance().getSessionManager();
		boolean needIncrease = true;
		if (payload != null) {
			boolean keyguardMode = keyguardManager.inKeyguardRestrictedInputMode();
			// inBackground holds the result of AppStateUtils.isAppOnTop for the app's own package.
			boolean inBackground = AppStateUtils.isAppOnTop(RCSAppContext.getInstance().getContext(), "com.obvalin.teatalk");
			boolean isScreenOn = ((PowerManager) RCSAppContext.getInstance().getContext().getSystemService(Context.POWER_SERVICE)).isScreenOn();
			// For type 1048582 the session is inserted and the unread flag is set from this
			// message. The unread increment further down is skipped for this type.
			if (type == 1048582) {
				sessionManager.insertSessionById(payload, sessionId);
				if (payload.getCount() == 1 && payload.getStatus() != 1) {
					sessionManager.notifyUnreadChanged(true);
				} else {
					sessionManager.notifyUnreadChanged(false);
				}
			}
			Conversation curSession = sessionManager.getCurrentSession();
			Conversation session = sessionManager.findSessionById(sessionId);
			// If the session's latest message already has this id, the unread count is not raised
			// again. This check runs before updateSessionMessage is called.
			if (session != null && session.getLatestMessage() != null && session.getLatestMessage().getLabel().equals(messageId)) {
				needIncrease = false;
			}
			sessionManager.updateSessionMessage(payload, sessionId);
			RCSAppContext.getInstance().getInformManager().setEnabled(needNotification);
			// For the open conversation the message is appended to the list. An incoming message
			// (count 1, status not 1) arriving while inBackground is true and the screen is on
			// plays a sound under the lock screen or is marked read otherwise, and an ack is sent
			// in both cases.
			if (curSession != null && curSession.getKey().equals(sessionId)) {
				this.addToHistory(curSession, payload);
				if (payload.getCount() == 1 && payload.getStatus() != 1) {
					if (inBackground && isScreenOn) {
						if (keyguardMode) {
							keyguardPending = true;
							RCSAppContext.getInstance().getInformManager().playAsync();
						} else {
                            MessageDao2.markMessageRead(contentResolver, sessionId, messageId);
						}
						RCSAppContext.getInstance().getAidlManager().send(
								FileHandler.buildAckRequest(RCSAppContext.getInstance().mAccount.userId, curSession.getTimestamp()));
					}
				}
				RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048581);
			} else {
				// For other conversations, the screen is told which session got a message.
				// Incoming messages may play a sound and raise that session's unread count.
				if (curSession != null && payload.getStatus() != 1) {
					Bundle extras = new Bundle();
					extras.putString("session_id", sessionId);
					RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_MSG_NOTIFY_IN_SESSION", 1048581, extras);
				}
				if (payload.getCount() == 1 && payload.getStatus() != 1) {
					if (inBackground && isScreenOn) {
						RCSAppContext.getInstance().getInformManager().playAsync();
					}
					if (type != 1048582 && needIncrease) {
						sessionManager.incrementUnreadById(sessionId);
					}
				}
			}
		}
	}

	// 将消息加入当前会话的消息列表
	public void addToHistory(Conversation curSession, Payload payload) {
		// Only acts while a list is loaded. The dirty flag starts a new time group: it is set when
		// more than 60000 ms have passed since the pending message or the time goes backwards.
		// With pending at 100000, a message at 150000 is not flagged, but one at 170001 is flagged
		// and becomes the new pending message.
		if (messageList != null) {
			// Status-11 messages never start a group. In the in-between case the flag is left as
			// it was.
			if (payload.getStatus() == 11) {
				payload.setDirty(false);
			} else {
				// 与上一条标记消息间隔超过一分钟或时间倒序时重新标记
				Payload pendingMessage = curSession.getPendingMessage();
				if (pendingMessage == null) {
					payload.setDirty(true);
					curSession.setPendingMessage(payload);
				} else {
					long delta = payload.getOffset() - pendingMessage.getOffset();
					if (delta > 60 * 1000 || delta < 0) {
						payload.setDirty(true);
						curSession.setPendingMessage(payload);
					}
				}
			}
			payload.setHidden(true);
			if (messageList.size() > 0) {
				int last = messageList.size() - 1;
				Payload latest = messageList.get(last);
				// A trailing status-11 entry is dropped when an incoming message (count 1)
				// arrives. For any other new message, the new message is inserted before that
				// entry so it stays last.
				if (payload.getCount() == 1) {
					// 末尾状态为11的消息被新消息替换
					if (latest.getStatus() == 11) {
						Trace.T("aaa 47 -->" + messageList.size());
						messageList.remove(last);
					}
					Trace.T("aaaa 6 -->" + messageList.size());
					messageList.add(payload);
				} else if (latest.getStatus() == 11) {
					// 末尾状态为11的消息保持在最后
					messageList.remove(last);
					messageList.add(payload);
					messageList.add(latest);
					Trace.T("aaaa 7 -->" + messageList.size());
				} else {
					messageList.add(payload);
					Trace.T("aaaa 8 -->" + messageList.size());
				}
			} else {
				messageList.add(payload);
				Trace.T("aaaa 9 -->" + messageList.size());
			}
		}
	}

	private void removeMessage(Payload message, String sessionId, int index, boolean isTransaction) {
		// Removing the last of several entries makes the second-to-last the session's latest
		// message.
		if (index == messageList.size() - 1 && messageList.size() > 1 && RCSAppContext.getInstance().getSessionManager() != null) {
			Conversation session = RCSAppContext.getInstance().getSessionManager().findSessionById(sessionId);
			session.setLatestMessage(messageList.get(messageList.size() - 2));
		}
		// When the removed entry started a time group, the flag moves to the next entry with a
		// status other than 1. The loop stops before the final entry, so the final entry is never
		// picked. The session's pending message follows if it was the removed one.
		if (index < messageList.size() - 1 && message.isDirty()) {
			Payload target = null;
			for (int i = index + 1; i < messageList.size() - 1; i++) {
				Payload candidate = messageList.get(i);
				if (candidate.getStatus() != 1) {
					target = candidate;
					break;
				}
			}
			if (target != null) {
				target.setDirty(true);
				Conversation sess = null;
				if (RCSAppContext.getInstance().getSessionManager() != null) {
					sess = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
				}
				if (sess != null && message.getLabel().equals(sess.getPendingMessage().getLabel())) {
					sess.setPendingMessage(target);
				}
			}
		}
		Trace.T("aaa 48 -->" + messageList.size());
		messageList.remove(index);
		if (isTransaction) {
			// The database row is deleted only when isTransaction is true.
			MessageDao2.deleteMessage(contentResolver, sessionId, message.getLabel());
		}
	}

	// 处理消息状态改变通知，更新会话及当前消息列表
	private void handleStatusChanged(String sessionId, String messageId, long offset, int status, boolean directed) {
		// -1 means no sequence range was fetched; a range is fetched only for directed status 1.
		long[] range = new long[] { -1, -1 };
		// The session manager is updated only for directed messages with status 3 or 1.
		if (directed && (status == 3 || status == 1)) {
			if (status == 1 && RCSAppContext.getInstance().getSessionManager() != null) {
				range = RCSAppContext.getInstance().getSessionManager().getSequenceRange(sessionId);
			}
			if (RCSAppContext.getInstance().getSessionManager() != null) {
				RCSAppContext.getInstance().getSessionManager().updateSessionMessageStatus(sessionId, messageId, status);
			}
		}
		// 更新会话信息
		Conversation currentSession = null;
		if (RCSAppContext.getInstance().getSessionManager() != null) {
			currentSession = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
		}
		if (messageList != null && currentSession != null && currentSession.getKey().equals(sessionId)) {
			// 界面更新消息状态
			Payload message = this.findMessageInList(messageId);
			if (message != null) {
				// A positive offset sets offset and length and regroups the message with the same
				// 60000 ms rule as addToHistory. If the message is itself the pending one, only
				// the pending copy's times are updated.
				if (offset > 0) {
					message.setOffset(offset);
					message.setLength(offset);
					Payload pending = currentSession.getPendingMessage();
					if (pending == null) {
						message.setDirty(true);
						currentSession.setPendingMessage(message);
					} else if (!pending.getLabel().equals(message.getLabel())) {
						long delta = message.getOffset() - pending.getOffset();
						if (delta > 60 * 1000 || delta < 0) {
							message.setDirty(true);
							currentSession.setPendingMessage(message);
						} else {
							message.setDirty(false);
						}
					} else {
						pending.setOffset(offset);
						pending.setLength(offset);
					}
				}
				// Directed updates write the status into priority and apply any fetched range.
				// Other updates write it into limit.
				if (directed) {
					message.setPriority(status);
					if (range[0] != -1) {
						message.setStart(range[0]);
					}
					if (range[1] != -1) {
						message.setEnd(range[1]);
					}
				} else {
					message.setLimit(status);
				}
				RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 0);
				RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_MULTIPLE_LIST_REFRESH", 0);
				// Incoming status-2 messages also get a preview-status broadcast with POSITION -1.
				if (!directed && message.getStatus() == 2) {
					Bundle extras = new Bundle();
					extras.putInt("POSITION", -1);
					extras.putInt("status", status);
					extras.putString("message_id", message.getLabel());
					RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_IMAGE_PREVIEW_STATUS", 0, extras);
				}
			}
		}
	}

	// 处理文件传输进度通知
	private void handleTransProgress(String sessionId, String messageId, int index, int size, boolean directed) {
		Conversation currentSession = null;
		if (RCSAppContext.getInstance().getSessionManager() != null) {
			currentSession = RCSAppContext.getInstance().getSessionManager().getCurrentSession();
		}
		// For directed transfers, a session whose latest message is this one at priority 3 is
		// moved to status 5.
		if (directed) {
			Conversation session = null;
			if (RCSAppContext.getInstance().getSessionManager() != null) {
				session = RCSAppContext.getInstance().getSessionManager().findSessionById(sessionId);
			}
			if (session != null) {
				Payload latest = session.getLatestMessage();
				if (RCSAppContext.getInstance().getSessionManager() != null && latest != null && latest.getLabel().equals(messageId) && latest.getPriority() == 3) {
					RCSAppContext.getInstance().getSessionManager().updateSessionMessageStatus(sessionId, messageId, 5);
				}
			}
		}
		if (messageList != null && currentSession != null && currentSession.getKey().equals(sessionId)) {
			Payload message = this.findMessageInList(messageId);
			if (message != null) {
				Bundle extras = null;
				// A running message is treated as a MediaTransfer. Priority 3 becomes 5 for
				// directed, limit 1 becomes 2 otherwise, and the database row is written only when
				// one of these changed.
				if (message.isRunning()) {
					((MediaTransfer) message).setPosition(index);
					boolean needUpdate = false;
					if (directed && message.getPriority() == 3) {
						message.setPriority(5);
						needUpdate = true;
					}
					if (!directed && message.getLimit() == 1) {
						message.setLimit(2);
						needUpdate = true;
					}
					if (needUpdate) {
						MessageDao2.updateMessageRecord(contentResolver, message, currentSession.getKey());
					}
					// 消息预览图的进度
					if (message.getStatus() == 2) {
						((MediaTransfer) message).setCompleted(directed);
						// Status-2 messages get preview extras with POSITION -1.
						extras = new Bundle();
						extras.putInt("POSITION", -1);
					}
				} else if (message.getStatus() == 10) {
					((TransferBundle) message).totalCount = size;
					((TransferBundle) message).pageSize = index;
					// Status-10 messages store size as totalCount and index as pageSize, and
					// report size as POSITION.
					extras = new Bundle();
					extras.putInt("POSITION", size);
				}
				// The _multiple session key routes the redraw to the multiple-list screen.
				if (currentSession.getKey().equals("_multiple")) {
					RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_MULTIPLE_LIST_REFRESH", 1048581);
				} else {
					RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 0);
				}
				// Preview progress is sent only for incoming transfers that set extras above.
				if (!directed && extras != null) {
					extras.putInt("index", index);
					extras.putString("message_id", message.getLabel());
					RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_IMAGE_PREVIEW_PROCESS", 0, extras);
				}
			}
		}
	}

	/**
	 * 在消息列表中查找某个消息
	 * 
	 * @param id
	 *            The message's this.id(message's primary key).
	 * @return The message's runtime instance.
	 */
	private Payload findMessageInList(String id) {
		// Linear search by label that returns the first match. It returns null when no list is
		// loaded or nothing matches.
		if (messageList != null) {
			for (int i = 0; i < messageList.size(); i++) {
				Payload message = messageList.get(i);
				if (message.getLabel().equals(id)) {
					return message;
				}
			}
		}
		return null;
	}

	/**
	 * 注册广播接收者
	 */
	private void registerBroadcasts() {
		// The receiver wraps this object, so onReceive handles each of the eight actions added
		// below.
		receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFY_SESSION_CLEAR_MSG");
		filter.addAction("message_received");
		filter.addAction("message_status_changed");
		filter.addAction("message_trans_process");
		filter.addAction("NOTIFY_GET_HISTORY_MSG");
		filter.addAction("NOTIFY_MESSAGE_STATUS_SYNC");
		filter.addAction("NOTIFY_MESSAGE_GET_UNARRIVED");
		filter.addAction("NOTIFY_MESSAGE_DELETE_SINGLE");
		RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, filter);
	}

	public void initialize() {
		// The enabled flag makes repeated calls register only once; calling it again while enabled
		// does nothing.
		if (!this.getEnabled()) {
			this.registerBroadcasts();
			this.setEnabled(true);
		}
	}
}
