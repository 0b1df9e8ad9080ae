/*
 * Handles the server's replies about message history and session sync, turning each reply into
 * local database changes plus a notification sent through CoreService.sendToMain. The constructor
 * hands the shared client from CoreContext to the base class, with this object as the callback, so
 * replies arrive at the methods below. onListResult does most of the work. It finds or creates the
 * conversation for the peer, creates that session's message table, and converts each received
 * CinMessage into a Payload. It then inserts the payloads not already stored and reports a status
 * code that depends on whether anything was inserted and whether the session was created or shown.
 * The other callbacks clear, mark or delete stored messages, or simply relay a result code with
 * the user id.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.client.handler.RequestBuilder;
import com.dalnetix.broker.handler.SessionRequest;
import com.dalnetix.message.MessageStatus;
import com.dalnetix.message.Payload;
import com.dalnetix.message.Position;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.database.dao.SessionDao;
import com.obvalin.teatalk.database.dao.UnreadDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.messaging.MessageConverter;
import com.obvalin.teatalk.model.FileTransferEvent;
import com.obvalin.teatalk.contact.RcsUser;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.conversation.ConversationFactory;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalkavsdk.guagua.database.provider.SqliteUtils;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.List;

public class HistorySyncCallback extends SessionRequest implements SessionRequest.SessionCallback
{
    public HistorySyncCallback()
    {
        // Passes the shared client from CoreContext and this instance, as the callback, to the
        // base class's init.
        init(CoreContext.getInstance().listener, this);
    }

    @Override
    public void onItemId(long userId)
    {
        Trace.T(userId);
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        Bundle extras = new Bundle();
        extras.putLong("user_id", userId);
        String key;
        // The session is looked up by peer id. When none exists, no table is cleared, but the
        // notification still goes out carrying only user_id, so receivers cannot rely on
        // session_id being present.
        Conversation session = SessionDao.getSessionByPeerId(resolver, userId);
        if (session != null)
        {
            key = session.getKey();
            MessageDao2.clearMessages(resolver, key);
            extras.putString("session_id", key);
        }

        // Uses the same notification key as onItemRequest but a different code, which is the only
        // thing that lets receivers tell the two outcomes apart.
        CoreService.sendToMain("NOTIFY_SESSION_CLEAR_MSG",
                1048579, extras);
    }
    
    @Override
    public void onItemRequest(Transaction transaction, long userId)
    {
        Trace.T(userId);
        Bundle extras = new Bundle();
        extras.putLong("user_id", userId);
        CoreService.sendToMain(
                "NOTIFY_SESSION_CLEAR_MSG", 1048580, extras);
    }

    @Override
    public void onEmpty()
    {
        Trace.T();
        Logger.infoFor(this, "onGetHistoryCountFailed->");
        // Stores in the shared sync state the same code that the failure-style callbacks send;
        // onRawBytes stores the other code.
        CoreContext.getInstance().getDataProvider().getSyncState().setHistoryCountStatus(1048580);
    }

    @Override
    public void onRawBytes(byte[] bodyBytes)
    {
        Bundle extras = new Bundle();
        extras.putByteArray("content", bodyBytes);
        // The raw body is forwarded unchanged under "content" and also parsed into Position
        // entries. A null parse result is logged and traced as size 0 and skips the unread insert,
        // but the sync state and notification are still updated.
        List<Position> infos = SessionRequest.parseEntries(bodyBytes);
        Logger.infoFor(this, "onGetHistoryCountOk-> infos.size=" + (infos == null ? 0 : infos.size()));
        Trace.T(infos == null ? 0 : infos.size());
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        if (infos != null)
        {
            UnreadDao.bulkInsertUnread(resolver, infos);
        }
        CoreContext.getInstance().getDataProvider().getSyncState().setHistoryCountStatus(1048579);
        CoreService.sendToMain("NOTIFY_GET_HISTORY_COUNT",
                1048579, extras);
    }

    @Override
    public void onListResult(boolean bUser, long userId, long bill, int moreIndex,
            List<CinMessage> rstList)
    {
        // rstList must not be null. An empty list skips all database work, so only the final
        // notification is sent, with code 1048577 when bUser is true.
        Trace.T("peer:" + userId + " " + rstList.size());
        boolean sessionCreate = false;
        boolean isGroup = false;
        boolean addUser = false;
        boolean messageInserted = false;
        Conversation session;
        ContentResolver cr;
        if (rstList.size() > 0)
        {
            // Only the first message decides the conversation kind. Parameter 17 being present
            // makes it a group, and a parameter 10 value of 50 or 51 makes it enterprise. A
            // missing parameter 10 falls back to 127, which matches neither.
            isGroup = rstList.get(0).containsParameter((byte)17);
            CinParameter type = rstList.get(0).getParameter((byte)10);
            int t = 127;
            if (type != null)
            {
                t = (int)type.getLong();
            }
            boolean isEnterprise = t == 50 || t == 51;

            cr = CoreContext.getInstance().getContext().getContentResolver();
            session = SessionDao.getSessionByPeerId(cr, userId);
            if (session == null)
            {
                // The group check comes first, so it wins when both flags hold. createConversation
                // receives 2 for a group, 4 for enterprise and 0 for any other peer.
                if (isGroup)
                {
                    session = ConversationFactory.createConversation(userId, 2);
                }
                else if (isEnterprise)
                {
                    session = ConversationFactory.createConversation(userId, 4);
                }
                else
                {
                    // For a one-to-one peer with no contact row, a row holding only user_id is
                    // saved and NOTIFY_ADD_USER_TO_DB is sent. addUser is also set when the row
                    // exists but has an empty nickname, which makes the final notification go
                    // through the user-info fetch instead.
                    RcsUser user = RcsContactDao.queryRcsDataByUserId(cr, userId);
                    if (user == null)
                    {
                        addUser = true;
                        ContentValues cv = new ContentValues();
                        cv.put("user_id", userId);
                        RcsContactDao.saveByUserId(cr, cv, userId);

                        Bundle bunlde = new Bundle();
                        bunlde.putLong("user_id", userId);
                        CoreService.sendToMain("NOTIFY_ADD_USER_TO_DB",
                                1048576, bunlde);
                    }
                    else
                    {
                        if (TextUtils.isEmpty(user.getNickname()))
                        {
                            addUser = true;
                        }
                    }
                    session = ConversationFactory.createConversation(userId, 0);
                }
                SessionDao.insertSession(cr, session);
                sessionCreate = true;
                // Each session gets its own table named "message" followed by the session key; for
                // example, key abc gives table messageabc. IF NOT EXISTS lets this run again
                // without error.
                String sql = String
                        .format("CREATE TABLE IF NOT EXISTS message%s (msg_id TEXT,msg_direction INTEGER,msg_content TEXT,msg_type INTEGER,msg_from INT64,msg_to INT64,msg_datatime INT64,msg_local_datatime INT64,msg_thumb_status INTEGER,msg_status INTEGER,msg_file_status INTEGER,msg_read INTEGER,msg_sequence INT64,msg_local_sequence INT64,msg_delete INTEGER,msg_tos BLOB,msg_multimedia BLOB,message_listen INTEGER DEFAULT 0);",
                                session.getKey());
                SqliteUtils.execSql(CoreContext.getInstance().getContext().getContentResolver(), sql);
            }
            // When the session's deleted flag is false, the session is shown, the flag is set on
            // the in-memory object, and sessionCreate is set so the final status matches that of a
            // newly created session.
            if (!session.isDeleted())
            {
                SessionDao.showSession(cr, session.getKey(), "MessageHistoryWorker");
                session.setDeleted(true);
                sessionCreate = true;
            }

            List<Payload> list = new ArrayList<Payload>();
            Payload payload;
            for (CinMessage msgEntry : rstList)
            {
                // Messages are parsed relative to the active user's id. A priority of 404 marks a
                // message the converter rejected, and it is dropped before any parameter is read
                // from it.
                payload = MessageConverter.parseMessage(true, CoreContext.getInstance().activeUser.userId, msgEntry);
                if (payload.getPriority() == 404)// 非法的消息
                {
                    continue;
                }
                // Parameter 19 must be present on every accepted message, because getLong is
                // called on it directly. The sequence is used only to choose the priority of
                // messages with a zero count.
                long seq = msgEntry.getParameter((byte)19).getLong();

                // end is derived as start times 100; for example, start 42 gives end 4200.
                payload.setEnd(payload.getStart() * 100L);
                // Payloads with status 5 get 2 retries, are cast to MediaTransfer and are handed
                // to the transfer manager under the session key. Every other payload gets 3
                // retries.
                if (payload.getStatus() != 5)
                {
                    payload.setRetries(3);
                }
                else
                {
                    payload.setRetries(2);
                    MediaTransfer mt = (MediaTransfer)payload;
                    CoreContext.getInstance().managers.getTransferManager()
                            .startTransfer(session.getKey(), mt, 1);
                }

                // A zero count sets priority 1 when the payload is cached, otherwise 2 or 1
                // depending on MessageStatus.hasExtra(seq), and always hides the message. A
                // nonzero count sets the limit to 3 and hides the message only when bUser is
                // false.
                if (payload.getCount() == 0)
                {
                    if (payload.isCached())
                    {
                        payload.setPriority(1);
                    }
                    else
                    {
                        payload.setPriority(MessageStatus.hasExtra(seq) ? 2 : 1);
                    }
                    payload.setHidden(true);
                }
                else
                {
                    payload.setLimit(3);
                    if (!bUser)
                    {
                        payload.setHidden(true);
                    }
                }
                list.add(payload);
            }

            for (Payload item : list)
            {
                // A stored sequence of zero or less means no row with this label exists. A stored
                // sequence equal to the item's start marks a duplicate, which is skipped. Any
                // other stored sequence means the label is taken, so the item gets a fresh random
                // label and both rows are kept.
                long sequence = MessageDao2.getMessageSequence(cr, session.getKey(), item.getLabel());
                if (sequence > 0)
                {
                    if (sequence == item.getStart())
                    {
                        continue;
                    }
                    item.setLabel(CinUtils.randomUuidHex());
                }
                messageInserted = true;
                MessageDao2.insertMessage(cr, item, session.getKey());
                // Only inserted messages reach the notifier, which is passed the session type;
                // skipped duplicates are neither stored nor announced.
                CoreContext.getInstance().notifier.notifyMessage(item, session.getType());
            }
        }

        Bundle extras = new Bundle();
        extras.putLong("user_id", userId);
        extras.putBoolean("status", bUser);
        extras.putLong("index", bill);
        // When bUser is false the code stays 1048579. When it is true, the code is 1048582 if
        // messages were inserted into a new or newly shown session, 1048576 if they were inserted
        // into an existing session, and 1048577 if nothing was inserted. In that case the peer's
        // unread status is also set.
        int nStatus = 1048579;
        if (bUser)
        {
            if (messageInserted)
            {
                if (sessionCreate)
                {
                    nStatus = 1048582;
                }
                else
                {
                    nStatus = 1048576;
                }
            }
            else
            {
                nStatus = 1048577;
            }
            cr = CoreContext.getInstance().getContext().getContentResolver();
            UnreadDao.setStatus(cr, userId, 1048579);

        }
        // The same key, code and extras are packed into a FileTransferEvent and passed along with
        // the user-info query for userId, instead of being sent directly.
        if (addUser)
        {
            FileTransferEvent fileTransferEvent = new FileTransferEvent();
            fileTransferEvent.key = "NOTIFY_GET_HISTORY_MSG";
            fileTransferEvent.type = nStatus;
            fileTransferEvent.extras = extras;
            CoreContext.getInstance().managers.getUserInfoManager()
                    .fetchUserInfo((CinMessage)RequestBuilder.buildQuery(userId, 0L), fileTransferEvent);
        }
        else
        {
            CoreService.sendToMain("NOTIFY_GET_HISTORY_MSG", nStatus, extras);
        }
    }

    @Override
    public void onResult(boolean plus, long userId, long total, int counter)
    {
        Trace.T();
        
        // The unread status is changed only when plus is true, but the notification always goes
        // out, carrying the plus flag.
        if (plus)
        {
            ContentResolver cr = CoreContext.getInstance().getContext().getContentResolver();
            UnreadDao.setStatus(cr, userId, 1048580);
        }
        Bundle extras = new Bundle();
        extras.putBoolean("status", plus);
        extras.putLong("user_id", userId);
        CoreService.sendToMain("NOTIFY_MESSAGE_STATUS_SYNC",
                1048580, extras);
    }

    @Override
    public void onItemList(long userId, ArrayList<Long> keys)
    {
        Trace.T();
        Conversation session = SessionDao.getSessionByPeerId(CoreContext.getInstance().getContext()
                .getContentResolver(), userId);
        // The listed keys are marked sent only when a session exists for the peer; otherwise
        // nothing is changed and no notification is sent. The key list is forwarded as a
        // Serializable under "index".
        if (session != null)
        {
            MessageDao2.markMessagesSent(CoreContext.getInstance().getContext().getContentResolver(),
                    session.getKey(), keys);
            Bundle bundle = new Bundle();
            bundle.putSerializable("index", keys);
            bundle.putString("session_id", session.getKey());
            CoreService.sendToMain("NOTIFY_MESSAGE_GET_UNARRIVED",
                    1048579, bundle);
        }

    }

    @Override
    public void onRemove(long userId)
    {
        Trace.T();
    }

    @Override
    public void onItemDetail(long userId, int nType, long msgKey, String msgId, Transaction transaction)
    {
        Trace.T();
        // msgId is used both to find the message to mark deleted and as the value stored under
        // session_id in the extras.
        MessageDao2.markMessageDeleted(CoreContext.getInstance().getContext().getContentResolver(), msgId, msgKey);
        Bundle extras = new Bundle();
        extras.putLong("user_id", userId);
        extras.putInt("index", nType);
        extras.putLong("KEY", msgKey);
        extras.putString("session_id", msgId);
        CoreService.sendToMain("NOTIFY_MESSAGE_DELETE_SINGLE",
                1048579, extras);
    }

    @Override
    public void onRemoveDetail(long userId, int nType, long msgKey, String msgId, Transaction transaction)
    {
        Trace.T();
        // Unlike onItemDetail, nothing is changed locally; receivers get the same notification
        // with a different code.
        Bundle extras = new Bundle();
        extras.putLong("user_id", userId);
        extras.putInt("index", nType);
        extras.putLong("KEY", msgKey);
        extras.putString("session_id", msgId);
        CoreService.sendToMain("NOTIFY_MESSAGE_DELETE_SINGLE",
                1048580, extras);
    }
}
