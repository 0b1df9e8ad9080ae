/*
 * Turns incoming chat traffic from a MessageListener into stored messages and notifications. Each
 * typed callback builds a Payload through buildMessage, fills in kind-specific fields, and passes
 * it to storeAndNotifyMessage. That method picks the peer id, checks the contact, finds or creates
 * the session and its message table, drops or relabels duplicates, inserts the row, queues file,
 * thumbnail or emoticon downloads, and then notifies either at once or after a user-info query.
 * Server notices and conference invites take the shorter saveIncomingMessage path instead. Read,
 * typing, enterprise and raw-data callbacks forward straight to DAOs, CoreService or other
 * handlers, and the class keeps no state.
 */
package com.obvalin.teatalk.notify;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnetix.cintransaction.cinmessage.CinRequest;
import com.dalnetix.client.MessageListener;
import com.dalnetix.broker.handler.AccountHandler;
import com.dalnetix.message.MessageStatus;
import com.dalnetix.message.PageEntry;
import com.dalnetix.message.Payload;
import com.dalnetix.cache.CinUtils;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.enterprise.addin.notification.NotificationKey;
import com.obvalin.enterprise.sync.EnterprizeSyncWorker;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.sync.MessageDispatcher;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.database.dao.EmoticonDao;
import com.obvalin.teatalk.database.dao.GroupDao;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.database.dao.SessionDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.model.FileTransferEvent;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.contact.RcsUser;
import com.obvalin.teatalk.conversation.BasicTransfer;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.conversation.ConversationFactory;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalk.conversation.TransferBundle;
import com.obvalin.teatalk.conversation.TransferFactory;
import com.obvalin.teatalk.conversation.TransferTask;
import com.obvalin.teatalkavsdk.guagua.database.provider.SqliteUtils;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.List;

public class MessageEventHandler implements MessageListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTextMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String key) {
        // Kind code 0 is passed to buildMessage; the key is set afterwards because buildMessage
        // does not take it.
        BasicTransfer payload = (BasicTransfer) buildMessage(b, 0, from, to, label, status, start, offset);
        payload.setKey(key);
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRichMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, long fileId, String nickname, String fileName) {
        BasicTransfer payload = (BasicTransfer) buildMessage(b, 8, from, to, label, status, start, offset);
        // The key joins nickname and file name with a newline, so "a" and "b.txt" give "a\nb.txt".
        payload.setPath(nickname);
        payload.setName(fileName);
        payload.setMediaId(fileId);
        payload.setKey(nickname + "\n" + fileName);
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMultimediaMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, long width, long height, String thumbnail, int fileSize, String remoteFileName) {
        MediaTransfer payload = (MediaTransfer) buildMessage(b, 9, from, to, label, status, start, offset);
        payload.setFileSize(fileSize);
        payload.setThumbnailName(thumbnail);
        payload.resolveLocalPath();
        payload.setKey(remoteFileName);
        // Width and height are carried in the modified-time and created-time fields.
        payload.setModifiedTime(width);
        payload.setCreatedTime(height);
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemoteMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, PageEntry pageInfo) {
        MediaTransfer payload = (MediaTransfer) buildMessage(b, 2, from, to, label, status, start, offset);
        payload.setFileSize(pageInfo.getFileSize());
        payload.setThumbnailName(pageInfo.getThumbPath());
        payload.resolveLocalPath();
        payload.setSourceName(pageInfo.getName());
        payload.setType(pageInfo.getIndex());
        payload.setFileName(pageInfo.getFilePath());
        // The remote URL is resolved only after source name, type and file name are set from the
        // page entry.
        payload.resolveRemoteUrl(true);
        // Original path, thumbnail size (taken from the rotation) and thumbnail URL are filled
        // only when the entry has a caption; otherwise they keep their defaults.
        if (pageInfo.getCaption() != null) {
            payload.setOriginalPath(pageInfo.getCaption());
            payload.setThumbnailSize(pageInfo.getRotation());
            payload.resolveThumbnailUrl();
        }
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String timeFormat, int fileSize, int duration, int voiceDuration) {
        MediaTransfer payload = (MediaTransfer) buildMessage(b, 3, from, to, label, status, start, offset);
        // Audio values go into general fields: timeFormat into source name, fileSize into type,
        // voiceDuration into subtype and duration into progress percent.
        payload.setSourceName(timeFormat);
        payload.setType(fileSize);
        payload.resolveRemoteUrl(true);
        payload.setSubtype(voiceDuration);
        payload.setProgressPercent(duration);
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onImageMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String fileId, int fileSize, String extension) {
        MediaTransfer payload = (MediaTransfer) buildMessage(b, 4, from, to, label, status, start, offset);
        payload.setSourceName(fileId);
        payload.setType(fileSize);
        payload.setFileName(extension);
        payload.resolveRemoteUrl(true);
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCardMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String userId, int messageCount, String displayName, String summary, int fileSize) {
        MediaTransfer payload = (MediaTransfer) buildMessage(b, 5, from, to, label, status, start, offset);
        payload.setSourceName(userId);
        payload.setType(messageCount);
        payload.setFileName(displayName);
        payload.resolveRemoteUrl(true);

        // After the remote URL, the summary and size are stored as thumbnail name and file size,
        // and then the local path is resolved.
        payload.setThumbnailName(summary);
        payload.setFileSize(fileSize);
        payload.resolveLocalPath();

        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageBatchReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, List<PageEntry> images) {
        TransferBundle payload = (TransferBundle) buildMessage(b, 10, from, to, label, status, start, offset);
        // Each entry is changed in place before the list is attached: a local thumbnail path, a
        // full file path built with kind 10, and an image URL only when it has a caption. An empty
        // list stores a bundle with no items.
        for (PageEntry pageEntry : images) {
            pageEntry.setSourceUrl(MediaTransfer.buildLocalThumbnailPath(pageEntry.getThumbPath()));
            pageEntry.setHdUrl(MediaTransfer.buildFilePath(true, 10, pageEntry.getName(), pageEntry.getFilePath()));
            if (pageEntry.hasCaption()) {
                pageEntry.setImageUrl(MediaTransfer.buildThumbnailUrl(pageEntry.getCaption()));
            }
        }
        payload.setItems(images);
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLocationMessageReceived(boolean b, long from, long to, byte[] label, long status, long start, long offset, String fileId, String description, int fileSize, int width, int height, String thumbnail, int duration) {
        MediaTransfer payload = (MediaTransfer) buildMessage(b, 6, from, to, label, status, start, offset);
        // When storeAndNotifyMessage sees status 6, it reads source name and type back as the
        // emoticon file name and size. The description and fileSize set here would then feed that
        // download check.
        payload.setKey(fileId);
        payload.setType(fileSize);
        payload.setSourceName(description);
        payload.setModifiedTime(width);
        payload.setCreatedTime(height);
        payload.setThumbnailName(thumbnail);
        payload.setFileSize(duration);
        storeAndNotifyMessage(b, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSystemMessageReceived(long from, long v, String status, byte[] label, long start, long end, long sequence, String key) {
        // Always stored as received (send is false). Here start takes the place other callbacks
        // give to status, so it drives the sync check in buildMessage, and end becomes the start
        // sequence.
        BasicTransfer payload = (BasicTransfer) buildMessage(false, 12, from, v, label, start, end, sequence);
        payload.setKey(key);
        storeAndNotifyMessage(false, payload);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServerNoticeReceived(long from, long to, byte[] label, long status, long start, long offset, String key) {
        // Kind 50 is stored through saveIncomingMessage, which skips the contact and blacklist
        // checks.
        saveIncomingMessage(from, to, label, status, start, offset, 50, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConferenceInviteReceived(long from, long to, byte[] label, long status, long start, long offset, long handle, long token, String inviteInfo) {
        // The handle, token and invite text are packed into the stored key through
        // NotificationKey.join and are also sent separately below.
        saveIncomingMessage(from, to, label, status, start, offset, 51, NotificationKey.join(handle, token, inviteInfo));
        Bundle extras = new Bundle();
        extras.putLong("from", from);
        extras.putLong("to", to);
        extras.putLong("index", handle);
        // The token is stored as a long under KEY, unlike the string KEY used elsewhere.
        extras.putLong("KEY", token);
        extras.putString("MOBILE_PHONE", inviteInfo);

        CoreService.sendToMain("NOTIFY_MESSAGE_CONFERENCE", 1048581, extras);
    }

    /**
     * Save an incoming message into the session of its sender.
     */
    private void saveIncomingMessage(long from, long to, byte[] label, long status, long start, long offset, int type, String key) {
        // Always builds a received message, with the sender as the session peer. Unlike
        // storeAndNotifyMessage, it runs no contact check, queues no downloads and never defers
        // for user info.
        BasicTransfer payload = (BasicTransfer) buildMessage(false, type, from, to, label, status, start, offset);
        payload.setKey(key);
        ContentResolver c = CoreContext.getInstance().getContext().getContentResolver();
        Conversation session = SessionDao.getSessionByPeerId(c, from);
        boolean isCreated = false;
        // A new session is created with type 4, inserted, and given its own message table.
        if (session == null) {
            isCreated = true;
            session = ConversationFactory.createConversation(from, 4);
            SessionDao.insertSession(c, session);
            // The table is named "message" followed by the session key. IF NOT EXISTS makes a
            // repeat call harmless.
            SqliteUtils.execSql(CoreContext.getInstance().getContext().getContentResolver(), String.format("CREATE TABLE IF NOT EXISTS message%s (msg_id TEXT,msg_direction INTEGER,msg_content TEXT,msg_type INTEGER,msg_from INT64,msg_to INT64,msg_datatime INT64,msg_local_datatime INT64,msg_thumb_status INTEGER,msg_status INTEGER,msg_file_status INTEGER,msg_read INTEGER,msg_sequence INT64,msg_local_sequence INT64,msg_delete INTEGER,msg_tos BLOB,msg_multimedia BLOB,message_listen INTEGER DEFAULT 0);", session.getKey()));
        }
        // The duplicate check runs only for existing sessions, because a new table cannot hold the
        // label yet. A matching stored sequence means a repeat delivery, which is dropped; a
        // different sequence keeps both messages by giving the new one a fresh random label.
        if (!isCreated) {
            long sequence = MessageDao2.getMessageSequence(c, session.getKey(), payload.getLabel());
            if (sequence > 0) {
                if (sequence == payload.getStart()) {
                    return;
                }
                payload.setLabel(CinUtils.randomUuidHex());
            }
        }
        // End is start times 100, so a start of 7 gives 700. A start above Long.MAX_VALUE / 100
        // overflows silently.
        payload.setEnd(payload.getStart() * 100);
        MessageDao2.insertMessage(c, payload, session.getKey());
        // The notification code depends on whether the session was just created.
        CoreService.sendToMain("message_received", isCreated ? 1048582 : 1048576, MessageDispatcher.makeMessageBundle(payload.getLabel(), session.getKey()));
        CoreContext.getInstance().contactManager.onMessage(payload, session.getType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnterpriseNotifyReceived(byte status, List args) {
        // A new EnterprizeSyncWorker is made for every notify.
        new EnterprizeSyncWorker().onChangedNotify(status, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTypingReceived(long from) {
        Bundle extras = new Bundle();
        extras.putLong("user_id", from);
        CoreService.sendToMain("NOTIFY_TYPING", 1048581, extras);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReadReplyReceived(long from) {
        Conversation session = SessionDao.getSessionByPeerId(CoreContext.getInstance().getContext().getContentResolver(), from);
        Logger.infoFor(this, "readReplyReceived-> peerId=" + from + " / session=" + session);
        // Read replies from peers with no session are ignored.
        if (session == null) {
            return;
        }
        // Marks every message in the peer's session read, clears the contact's unread count, then
        // notifies with the peer id under KEY.
        MessageDao2.markAllRead(CoreContext.getInstance().getContext().getContentResolver(), session.getKey());
        CoreContext.getInstance().contactManager.clearUnread(from);
        Bundle extras = new Bundle();
        extras.putLong("KEY", from);
        CoreService.sendToMain("NOTIFY_READ_REPLY", 1048581, extras);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReadReceiptReceived(long from, byte[] label) {
        Conversation session = SessionDao.getSessionByPeerId(CoreContext.getInstance().getContext().getContentResolver(), from);
        if (session == null) {
            return;
        }
        // The receipt label is converted to hex so it matches the stored label format, and then
        // status 2 is applied to that message.
        MessageDispatcher.sendStatus(session.getKey(), CinUtils.toHex(label), 2, 0L, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRawDataReceived(String label, byte[] sys_msg) {
        CoreContext.getInstance().manager.getSessionHandler().onTaskData(label, sys_msg);
    }

    /**
     * 创建消息
     */
    private static Payload buildMessage(boolean send, int status, long from, long id, byte[] label, long msgFlags, long flags1, long flags2) {
        // The hex form of the raw label serves both as the factory path here and as the payload
        // label below.
        Payload payload = TransferFactory.createWithPath(status, CinUtils.toHex(label));
        // Sets the direction and the two ids. Example, send with from equal to the active user:
        // count 0, size = id, timestamp = from. Send from anyone else: count 1 with the same ids.
        // Received sync copy: count 0, size = from, timestamp = id. Other received: count 1, size
        // = id, timestamp = from.
        if (send) {
            if (from == CoreContext.getInstance().activeUser.userId) {
                payload.setCount(0);
            } else {
                payload.setCount(1);
            }
            payload.setSize(id);
            payload.setTimestamp(from);
        } else {
            if (new MessageStatus(msgFlags).isSync) {
                payload.setCount(0);
                payload.setSize(from);
                payload.setTimestamp(id);
            } else {
                payload.setCount(1);
                payload.setSize(id);
                payload.setTimestamp(from);
            }
        }
        // flags1 becomes start, which storeAndNotifyMessage later uses as the duplicate sequence
        // and the base of end; flags2 becomes offset.
        payload.setOffset(flags2);
        payload.setLabel(CinUtils.toHex(label));
        payload.setStart(flags1);
        return payload;
    }

    /**
     * Stores a received message and notifies the main process.
     *
     * @param send
     * @param payload
     */
    public static void storeAndNotifyMessage(boolean send, Payload payload) {
        // Can return early without storing anything: on a send whose GroupDao type is -1 or 3, on
        // a blacklisted contact, or on a repeat delivery. Otherwise it inserts the message and
        // notifies either at once or through a deferred user-info query.
        boolean needUserInfo = false;
        Conversation session = null;
        boolean isCreated = false;
        long poliCerId = 0;
        int type = 0;
        ContentResolver c = CoreContext.getInstance().getContext().getContentResolver();
        // Picks the session peer. Send uses size. Received uses size when count is not 1 and
        // timestamp otherwise, which by buildMessage's mapping is from in both received cases.
        if (send) {
            poliCerId = payload.getSize();
        } else {
            if (payload.getCount() != 1) {
                poliCerId = payload.getSize();
            } else {
                poliCerId = payload.getTimestamp();
            }
        }
        if (send) {
            // For a send, type -1 or 3 from GroupDao stops processing. Type 2 later adds a status
            // flag to the notification.
            type = GroupDao.getMessageType(c, poliCerId);
            if (type == -1) {
                return;
            }
            if (type == 3) {
                return;
            }
            /**单个用户信息是否需要更新*/
            RcsUser user = RcsContactDao.queryRcsDataByUserId(c, payload.getTimestamp());
            if (user == null || TextUtils.isEmpty(user.getNickname())) {
                needUserInfo = true;
            }
        } else {
            // Status 12 skips the contact check. Otherwise only the first matching contact counts:
            // none sets needUserInfo and type -1, which adds a stub contact below; blacklisted
            // drops the message; an empty display name sets needUserInfo.
            if (payload.getStatus() != 12) {
                /**检查联系人,不存在，单个用户信息需要更新*/
                ArrayList<Contact> contacts = RcsContactDao.queryByUserId(c, poliCerId);
                Contact contact = null;
                if (contacts != null && contacts.size() > 0) {
                    contact = contacts.get(0);
                }
                if (contact == null) {
                    Trace.T("user null");
                    needUserInfo = true;
                    type = -1;
                } else {
                    if (contact.isBlack()) {
                        Trace.T("isblack");
                        return;
                    } else {
                        Trace.T("normal");
                        if (TextUtils.isEmpty(contact.getDisplayName())) {
                            needUserInfo = true;
                            type = 0;
                        }
                    }
                }
            }

        }

        // Count 0 marks the message with priority 1 and hides it.
        if (payload.getCount() == 0) {
            payload.setPriority(1);
            payload.setHidden(true);
        }
        session = SessionDao.getSessionByPeerId(c, poliCerId);

        if (session == null) {
            if (send) {
                session = ConversationFactory.createConversation(poliCerId, 2);
            } else {
                // The stub contact row and NOTIFY_ADD_USER_TO_DB are produced only when the
                // contact was missing and a new session is being created.
                if (type == -1 && payload.getStatus() != 12) {
                    new RcsUser();
                    ContentValues values = new ContentValues();
                    values.put("user_id", poliCerId);
                    RcsContactDao.saveByUserId(c, values, poliCerId);
                    Bundle bundle = new Bundle();
                    bundle.putLong("user_id", poliCerId);
                    CoreService.sendToMain("NOTIFY_ADD_USER_TO_DB", 1048576, bundle);
                }
                session = ConversationFactory.createConversation(poliCerId, 0);
            }

            // Status 12 sessions take their name from the payload, which is cast to BasicTransfer.
            if (payload.getStatus() == 12) {
                session.setName(((BasicTransfer) payload).getName());
            }
            SessionDao.insertSession(c, session);
            SqliteUtils.execSql(CoreContext.getInstance().getContext().getContentResolver(), String.format("CREATE TABLE IF NOT EXISTS message%s (msg_id TEXT,msg_direction INTEGER,msg_content TEXT,msg_type INTEGER,msg_from INT64,msg_to INT64,msg_datatime INT64,msg_local_datatime INT64,msg_thumb_status INTEGER,msg_status INTEGER,msg_file_status INTEGER,msg_read INTEGER,msg_sequence INT64,msg_local_sequence INT64,msg_delete INTEGER,msg_tos BLOB,msg_multimedia BLOB,message_listen INTEGER DEFAULT 0);", session.getKey()));
            isCreated = true;
        }

        // Same duplicate rule as saveIncomingMessage: same sequence means drop, a different one
        // means relabel with a random UUID hex.
        if (!isCreated) {
            /**查看消息是否存在*/
            long sequence = MessageDao2.getMessageSequence(c, session.getKey(), payload.getLabel());
            if (sequence > 0) {
                if (sequence == payload.getStart()) {
                    return;
                }
                payload.setLabel(CinUtils.randomUuidHex());
            }
        }
        payload.setEnd(payload.getStart() * 100);
        // Terminal payloads get retries 2 and status 3 gets limit 2, both set before the insert so
        // they are stored with the row.
        if (payload.isTerminal()) {
            payload.setRetries(2);
        }
        if (payload.getStatus() == 3) {
            payload.setLimit(2);
        }
        MessageDao2.insertMessage(c, payload, session.getKey());

        // Downloads are queued only after the insert. Status 10 queues thumbnails for the bundle,
        // terminal payloads queue a file with mode 1, and status 3 queues a file with mode 2 as
        // well.
        if (payload.getStatus() == 10) {
            CoreContext.getInstance().manager.getSessionHandler().enqueueMsgThumb(session.getKey(), (TransferBundle) payload, 1, 0);
        } else if (payload.isTerminal()) {
            CoreContext.getInstance().manager.getSessionHandler().enqueueMsgFile(session.getKey(), (MediaTransfer) payload, 1);
        }
        if (payload.getStatus() == 3) {
            CoreContext.getInstance().manager.getSessionHandler().enqueueMsgFile(session.getKey(), (MediaTransfer) payload, 2);
        }
        if (payload.getStatus() == 6) {
            MediaTransfer mediaTransfer = (MediaTransfer) payload;
            String fileName = mediaTransfer.getSourceName();
            int status = mediaTransfer.getType();
            // An emoticon is downloaded only when its file id is not yet in EmoticonDao. The task
            // is saved first, with task id -1 and its URL built from AppConfig.emoticonBaseUrl
            // plus the file name.
            if (EmoticonDao.findByFileId(c, fileName) == null) {
                TransferTask task = new TransferTask();
                task.setRemoteFileName(fileName);
                task.setTaskId(-1L);
                task.setFileSize(status);
                task.setRemoteUrl(AppConfig.emoticonBaseUrl + fileName);
                task.setRetryCount(1);
                task.setSessionKey(payload.getKey());
                task.setWidth((int) mediaTransfer.getModifiedTime());
                task.setHeight((int) mediaTransfer.getCreatedTime());
                EmoticonDao.saveEmoticon(c, task);
                CoreContext.getInstance().manager.getSessionHandler().enqueueEmoticonDownload(5, -1L, fileName, status, task.getRemoteUrl());
            }
        }
        // Code 1048582 follows a newly created session and 1048576 an existing one.
        int intent = isCreated ? 1048582 : 1048576;
        Bundle extras = MessageDispatcher.makeMessageBundle(payload.getLabel(), session.getKey());
        // On a send with GroupDao type 2, the notification gets status = true.
        if (send && type == 2) {
            extras.putBoolean("status", true);
        }
        // When user info is needed, the notification and contactManager update are deferred. The
        // ready event goes to the event handler along with an account query for the sender (send)
        // or the peer (received), and is not sent here.
        if (needUserInfo) {
            FileTransferEvent event = new FileTransferEvent();
            event.key = "message_received";
            event.type = intent;
            event.extras = extras;
            event.cause = payload;
            event.status = session.getType();
            Trace.T(" getCard: " + (send ? payload.getTimestamp() : poliCerId));
            CoreContext.getInstance().manager.getEventHandler().sendWithObject(AccountHandler.buildQuery(send ? payload.getTimestamp() : poliCerId, 0L), event);
        } else {
            Trace.T(" send message ");
            CoreService.sendToMain("message_received", intent, extras);
            CoreContext.getInstance().contactManager.onMessage(payload, session.getType());
        }
    }

}
