/*
 * Receives favorite-record callbacks from a RecordHandler and mirrors them into the local message
 * store, then announces each change to the main side through CoreService.sendToMain. The
 * constructor registers this object as the handler's callback, so replies to requests sent through
 * sendMessage or sendMessageWithArg come back to the overridden methods here. An incoming id list
 * is handed to FavoriteSyncTask, which compares it with local rows and sends further requests
 * whose replies land in onRecords, onBlob and the other callbacks. Several callbacks read the
 * active user id and content resolver from CoreContext at the moment they run.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnetix.broker.handler.AccountHandler;
import com.dalnetix.broker.handler.RecordHandler;
import com.dalnetix.broker.handler.RecordHandler.RecordCallback;
import com.dalnetix.message.Chunk;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.android.api.d.a.ToastUtil;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.database.dao.EmoticonDao;
import com.obvalin.teatalk.database.dao.MessageDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.model.MessageFactory;
import com.obvalin.teatalk.model.OutgoingMessage;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalk.conversation.TransferTask;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.List;

public class FavoriteListener implements RecordCallback {
    private RecordHandler cinClient;

    /**
     * Each instance owns its own RecordHandler, initialised with the shared CoreContext listener
     * and this object as callback before any request is sent through it.
     */
    public FavoriteListener() {
        cinClient = new RecordHandler();
        cinClient.init(CoreContext.getInstance().listener, this);
    }

    /**
     * The cast requires the message to be a CinPacket; any other CinMessage fails with
     * ClassCastException.
     */
    public void sendMessage(CinMessage message) {
        cinClient.sendRequest((CinPacket) message);
    }

    public void sendMessageWithArg(CinMessage message, Object data) {
        cinClient.sendWithObject((CinPacket) message, data);
    }

    @Override
    public void onIds(List<Long> ids) {
        // The id comparison and database reads are posted to CoreContext's work handler by
        // FavoriteSyncTask instead of running inside this callback.
        FavoriteSyncTask.startSync(ids);
    }

    @Override
    public void onBlob(String msgid, long remainCount, long msgId, long lastDate,
            byte[] cinMessage) {
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        long userId = CoreContext.getInstance().activeUser.userId;
        // A local row with this msgid gets the server-assigned id and time and is set to mode 1;
        // when no row exists, only the broadcast below happens.
        OutgoingMessage message = MessageDao.queryByMsgId(resolver, msgid, userId);
        if (message != null) {
            message.timestamp = lastDate;
            message.mode = 1;
            message.messageId = msgId;
            MessageDao.updateByMsgId(resolver, message, 1, userId);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("KEY", msgId);
        bundle.putLong("datetime", lastDate);
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_ADD", 0x100003, bundle);
    }

    @Override
    public void onRecords(List<Chunk> records, long remainCount) {
        long userId = CoreContext.getInstance().activeUser.userId;
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        // keys has one slot per record, filled in order with each inserted message's messageId; an
        // empty record list still broadcasts an empty array.
        long keys[] = new long[records.size()];
        for (int i = 0, size = records.size(); i < size; i++) {
            OutgoingMessage message = MessageFactory.create(records.get(i), userId, 1);
            MessageDao.insertMessage(resolver, message, userId);
            keys[i] = message.messageId;
            handleFavoriteEntry(resolver, message);
            // When the value from info.getTimestamp() differs from the active user and has no
            // contact row, a row holding only that user_id is saved, the main side is told, and an
            // account query for that id is sent through the event handler.
            if (message.info.getTimestamp() != userId && !RcsContactDao.existsByUserId(resolver, message.info.getTimestamp())) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("user_id", message.info.getTimestamp());
                RcsContactDao.saveByUserId(resolver, contentValues, message.info.getTimestamp());
                Bundle nameBundle = new Bundle();
                nameBundle.putLong("user_id", message.info.getTimestamp());
                CoreService.sendToMain("NOTIFY_ADD_USER_TO_DB", 0x100000, nameBundle);
                CoreContext.getInstance().manager
                        .getEventHandler()
                        .sendRequest(AccountHandler.buildQuery(message.info.getTimestamp(),
                                0L));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putLongArray("KEY", keys);
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_GET", 0x100003, bundle);
    }

    /**
     * Queues follow-up work for a favorite message; the three checks are independent, so a message
     * that is terminal and also has status 3 is queued twice, with arguments 1 and 2. Every branch
     * casts info to MediaTransfer, so messages reaching them must carry one or a
     * ClassCastException follows.
     */
    public static void handleFavoriteEntry(ContentResolver resolver, OutgoingMessage message) {
        if (message.info.isTerminal()) {
            CoreContext.getInstance().manager.getSessionHandler()
                    .enqueueEmoticon((MediaTransfer) message.info, 1);
        }
        if (message.info.getStatus() == 3) {
            CoreContext.getInstance().manager.getSessionHandler()
                    .enqueueEmoticon((MediaTransfer) message.info, 2);
        }
        if (message.info.getStatus() == 6) {// 表情消息
            String filename = ((MediaTransfer) message.info).getSourceName();
            int size = ((MediaTransfer) message.info).getType();
            // A status 6 entry is downloaded only when EmoticonDao has no row for its file name,
            // and the TransferTask is saved before queueing, so a later favorite with the same
            // file skips this block. The getType() value is stored as the file size and the URL is
            // AppConfig.emoticonBaseUrl followed by the file name.
            if (EmoticonDao.findByFileId(resolver, filename) == null) {
                TransferTask task = new TransferTask();
                task.setRemoteFileName(filename);
                task.setTaskId(-1L);
                task.setFileSize(size);
                task.setRemoteUrl(AppConfig.emoticonBaseUrl + filename);
                task.setRetryCount(1);
                task.setSessionKey(message.info.getKey());
                EmoticonDao.saveEmoticon(resolver, task);
                CoreContext.getInstance().manager.getSessionHandler()
                        .enqueueEmoticonDownload(5, -1L, filename, size, task.getRemoteUrl());
            }
        }
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void onTextPair(String msgId, String failReason) {
        // The failure text, if any, is only shown as a toast; the row is marked with
        // updateSyncServer value 1 and the broadcast is sent either way.
        if (!TextUtils.isEmpty(failReason)) {
            ToastUtil.showShort(CoreContext.getInstance().getContext(), failReason);
        }
        MessageDao.updateSyncServer(CoreContext.getInstance().getContext().getContentResolver(),
                msgId, 1);
        Bundle bundle = new Bundle();
        bundle.putString("message_id", msgId);
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_ADD", 0x100005, bundle);
    }

    @Override
    public void onBoundData(Transaction trans, String msgid) {
    }

    @Override
    public void onTextRequest(String cookie, Transaction trans) {
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_ADD", 0x100004);
    }

    @Override
    public void onPair(long msgKey, long remainCount) {
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        // The local row is removed before the broadcast, so anything reading the store after the
        // notice no longer finds it.
        MessageDao.deleteByKey(resolver, msgKey);
        Bundle bundle = new Bundle();
        bundle.putLong("KEY", msgKey);
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_DELETE", 0x100003, bundle);
    }

    @Override
    public void onNamedPair(long msgid, String cookie, Transaction trans) {
        Bundle bundle = new Bundle();
        bundle.putLong("KEY", msgid);
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_DELETE", 0x100004, bundle);
    }

    @Override
    public void onIdArray(long[] msgIds) {
        Bundle bundle = new Bundle();
        bundle.putLongArray("KEY", msgIds);
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_GET", 0x100004, bundle);
    }

    @Override
    public void onRangeUpdate(long remainCount, long fileSize) {
        // remainCount is kept in the alternate store as well as broadcast as "index", so it
        // remains available after this notification.
        CoreContext.getInstance().getDataProvider().getAltStore()
                .setNeedFavoriteRemain(remainCount);
        Bundle bundle = new Bundle();
        bundle.putLong("index", remainCount);
        bundle.putLong("file_size", fileSize);
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_REMAIN", 0x100003, bundle);
    }
}
